package com.brineno.app.charge.model;

/**
 * One row of the news table. readStatus holds the is_read column, "0" or "1".
 */
public class NewsItem {
    public int id;
    public String title;
    public String content;
    public String readStatus;
    public String date;

    public NewsItem() {
    }
}

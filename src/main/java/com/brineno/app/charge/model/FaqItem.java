package com.brineno.app.charge.model;

/**
 * One frequently asked question: title is the question, description the answer, and expanded
 * whether the answer is showing.
 */
public class FaqItem {
    public String title;
    public String description;
    public boolean expanded;

    public FaqItem() {
    }
}

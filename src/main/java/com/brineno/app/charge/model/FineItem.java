package com.brineno.app.charge.model;

/**
 * One traffic fine from the car-fine inquiry. billId and paymentId are handed to the bill screen.
 */
public class FineItem {
    public String city;
    public String district;
    public String type;
    public String kind;
    public String amount;
    public String dateTime;
    public String billId;
    public String paymentId;
    public int trackingCode;

    public FineItem() {
    }
}

package com.brineno.app.charge.model;

/**
 * One internet package of an operator. otherVisibility is a View visibility constant for the
 * "other" row.
 */
public class InternetPackage {
    public String duration;
    public String price;
    public String dayVolume;
    public String nightVolume;
    public String ussdCode;
    public String packageId;
    public String other;
    public int otherVisibility;

    public InternetPackage() {
    }
}

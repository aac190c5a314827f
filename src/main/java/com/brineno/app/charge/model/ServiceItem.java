package com.brineno.app.charge.model;

/**
 * One operator service, either a category of services or a single service with its code.
 */
public class ServiceItem {
    public String key;
    public String serviceJson;
    public String actionBarTitle;
    public String name;
    public String code;
    public String title;
    public String values;
    public String operatorName;
    public String operatorServices;
    public String operatorServicesName;
    public String activityName;
    public String serviceKind;
    public boolean isUssd;
    public boolean requiresInput;

    public ServiceItem() {
    }
}

package com.brineno.app.charge.model;

/**
 * One operator service, either a category of services or a single service. values is the entry's
 * own value: a category's JSON object of name to code, or a service's code; requiresInput marks a
 * code that is dialled (one starting with '*' or '#').
 */
public class ServiceItem {
    public String title;
    public String values;
    public String operatorName;
    public String operatorServices;
    public String operatorServicesName;
    public String activityName;
    public String serviceKind;
    public boolean requiresInput;

    public ServiceItem() {
    }
}

package com.vmware.hybridity.upgrade.precheck.model;

/**
 * A resource of the payload that the prechecks run on.
 */
public class HcxResource {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}

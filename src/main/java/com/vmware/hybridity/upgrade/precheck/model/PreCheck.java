package com.vmware.hybridity.upgrade.precheck.model;

import java.util.List;

/**
 * A catalog entry: the precheck's id, the phases it runs in and the class that validates it.
 */
public class PreCheck {
    private String id;
    private List<PreCheckPhase> phases;
    private String validatorClassName;

    public String getId() {
        return id;
    }

    public List<PreCheckPhase> getPhases() {
        return phases;
    }

    public String getValidatorClassName() {
        return validatorClassName;
    }
}

/*
 * Pairs a resource with the validation results that validators append, in the order they run. With
 * no getters, the fields are read by the result writer's field-visible mapper.
 */
package com.vmware.hybridity.upgrade.precheck.model.result;

import com.vmware.hybridity.upgrade.precheck.model.HcxResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The validation results of the prechecks that ran on one resource.
 */
public class ResourceResult {
    private final HcxResource resource;
    private final List<ValidationResult> validationResults = new ArrayList<>();

    public ResourceResult(HcxResource resource) {
        this.resource = resource;
    }

    public void addValidationResult(ValidationResult validationResult) {
        validationResults.add(validationResult);
    }
}

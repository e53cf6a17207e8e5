package com.vmware.hybridity.upgrade.precheck.impl;

import com.vmware.hybridity.upgrade.precheck.model.HcxResource;
import com.vmware.hybridity.upgrade.precheck.model.PreCheck;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPayload;
import com.vmware.hybridity.upgrade.precheck.model.result.ResourceResult;

/**
 * A precheck of the catalog. It adds its validation results to the resource result; an exception
 * ends the task with a failure status.
 */
public interface PreCheckValidator {
    void validate(PreCheckPayload payload, PreCheck preCheck, HcxResource resource,
                  ResourceResult resourceResult) throws Exception;
}

/*
 * Each resource is taken in payload order and gets a fresh ResourceResult, which collects what
 * every eligible catalog precheck adds to it. All results are written at the end as one SUCCESS
 * object. Any exception from loading or running a validator writes a single FAILED object and
 * returns at once. Results already gathered for earlier resources are then dropped and nothing
 * else is printed.
 */
package com.vmware.hybridity.upgrade.precheck;

import com.vmware.hybridity.upgrade.precheck.impl.PreCheckValidator;
import com.vmware.hybridity.upgrade.precheck.model.HcxResource;
import com.vmware.hybridity.upgrade.precheck.model.PreCheck;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPayload;
import com.vmware.hybridity.upgrade.precheck.model.result.ResourceResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on every resource of the payload each catalog precheck that applies to the payload's phase,
 * inclusions and exclusions, and writes the results.
 */
public class PreCheckExecutor {
    private final static Logger logger = LoggerFactory.getLogger(PreCheckExecutor.class);

    public void execute(PreCheckPayload payload, List<PreCheck> catalog) throws Exception {
        PrecheckResultWriter resultWriter = new PrecheckResultWriter();
        List<ResourceResult> resourceResults = new ArrayList<>();
        List<String> inclusions = payload.getInclusions();
        for (HcxResource resource : payload.getResources()) {
            ResourceResult resourceResult = new ResourceResult(resource);
            for (PreCheck preCheck : catalog) {
                // && binds tighter than ||, so a check is skipped when its phases lack the payload
                // phase, when inclusions is non-empty and omits its id, or when exclusions names
                // it. An empty inclusions list admits every check. Example: inclusions
                // [OtherCheck] skips BackupServerConnectionCheck even in a phase it lists.
                if (!preCheck.getPhases().contains(payload.getPhase())
                        || !inclusions.isEmpty() && !inclusions.contains(preCheck.getId())
                        || payload.getExclusions().contains(preCheck.getId())) {
                    continue;
                }
                try {
                    // A new validator is built by reflection for every check on every resource.
                    // The named class needs an accessible no-arg constructor and must implement
                    // PreCheckValidator, or the cast throws and the task fails.
                    PreCheckValidator validator = (PreCheckValidator) Class.forName(preCheck.getValidatorClassName())
                            .getDeclaredConstructor().newInstance();
                    validator.validate(payload, preCheck, resource, resourceResult);
                } catch (Exception e) {
                    logger.error("Precheck " + preCheck.getId() + " failed on resource " + resource.getId(), e);
                    resultWriter.writeErrorResult(payload, "precheck.execution.error");
                    return;
                }
            }
            resourceResults.add(resourceResult);
        }
        resultWriter.writeResults(payload, resourceResults);
    }
}

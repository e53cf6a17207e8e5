/*
 * Runs an upgrade precheck from the command line. The first argument is a JSON payload. It is
 * parsed, validated, merged with the inclusion and exclusion lists, and passed with the loaded
 * catalog to PreCheckExecutor. A failure while parsing, validating or loading the catalog ends the
 * run early after an error result is written through PrecheckResultWriter, with a message key that
 * tells input errors apart from catalog errors. The typed payload may not exist on that path, so
 * the raw JSON is read again loosely to recover the task id, phase and target version.
 */
package com.vmware.hybridity.upgrade.precheck;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hybridity.upgrade.precheck.i18n.I18nUtil;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPayload;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPhase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the Hcx upgrade precheck. Reads the payload JSON given as
 * the first argument and runs the prechecks from the catalog.
 */
public class HcxUpgradePrecheckApplication {
    private final static Logger logger = LoggerFactory.getLogger(PreCheckExecutor.class);
    private static final String inclusions = "inclusions";
    private static final String exclusions = "exclusions";

    public static void main(String[] args) throws Exception {
        // With no payload argument the process exits with status 1 before any other work, and no
        // result is written because there is no task id to report against.
        if (args.length < 1) {
            logger.error("Usage:: runPreCheck.sh <prechk-Payload-JSON>");
            System.exit(1);
        }
        I18nUtil.initialize(null, "hcx-precheck-i18n");

        String payloadJson = args[0];

        ObjectMapper mapper = new ObjectMapper();
        PreCheckPayload payload = null;
        PreCheckCatalogReader catalogReader;

        try {
            // Unknown JSON fields are ignored, so a payload with extra properties still maps onto
            // PreCheckPayload instead of failing here.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            payload = mapper.readValue(payloadJson, PreCheckPayload.class);
            validatePayload(payload);
            catalogReader = new PreCheckCatalogReader();
        } catch (JsonProcessingException e) {
            logger.error("Not able to create Precheck payload for payload string " + payloadJson, e);
            writeFailureStatus(payloadJson, "precheck.input.read.error");
            return;
        } catch (IOException e) {
            logger.error("Unable to load the precheck catalog " + payloadJson, e);
            writeFailureStatus(payloadJson, "precheck.catalog.read.error");
            return;
        } catch (Exception e) {
            logger.error("Not able to create Precheck payload for payload string " + payloadJson, e);
            writeFailureStatus(payloadJson, "precheck.input.read.error");
            return;
        }

        PreCheckInclusionExclusionReader reader = new PreCheckInclusionExclusionReader();

        // The inclusion and exclusion lists come from a separate reader and are merged into the
        // payload by key before execution, so the executor sees one combined set.
        Map<String, List<String>> inclusionExclusions = reader.getPreCheckInclusionExclusions();
        payload.addInclusions(inclusionExclusions.get(inclusions));
        payload.addExclusions(inclusionExclusions.get(exclusions));

        PreCheckExecutor preCheckExecutor = new PreCheckExecutor();
        preCheckExecutor.execute(payload, catalogReader.getCatalog());
    }

    // validate input arguments
    private static void validatePayload(PreCheckPayload payload) {
        if (payload == null) {
            throw new RuntimeException("Input Payload is empty");
        }
        if (payload.getTaskId() == null) {
            throw new RuntimeException("Task Id should not be empty");
        }
        if (payload.getPhase() == null) {
            throw new RuntimeException("Phase should not be empty");
        }
        if (payload.getResources() == null || payload.getResources().isEmpty()) {
            throw new RuntimeException("Hcx Resource should not be empty");
        }
        PreCheckPhase phase = payload.getPhase();
        // Only these three phases need a target version; for any other phase a missing target
        // version passes validation.
        if (phase == PreCheckPhase.UPGRADE_COMMIT || phase == PreCheckPhase.UPGRADE_PLANNING
                || phase == PreCheckPhase.UPGRADE_REALIZE_PRE_FLIGHT) {
            if (payload.getTargetVersion() == null) {
                throw new RuntimeException("Target version should not be empty for pre-check phase " + phase);
            }
        }
    }

    // Parses the raw payload to write the failure status in case of any
    // exception during validating the payload
    private static void writeFailureStatus(String payloadJson, String failureMsg) throws Exception {
        PreCheckPayload payload = null;
        try {
            JSONObject jsonObject = new JSONObject(payloadJson);
            String taskId = jsonObject.optString("taskId");
            String phase = jsonObject.optString("phase");
            String targetVersion = jsonObject.optString("targetVersion");
            // The phase string is matched exactly, case included, against the enum constant names,
            // and a missing or unknown name gives a null phase instead of an exception, so a
            // result can still be written. Example: "upgrade_commit" does not match UPGRADE_COMMIT
            // and becomes null.
            payload = new PreCheckPayload(taskId, Arrays.stream(PreCheckPhase.values())
                    .filter(value -> value.name().equals(phase)).findFirst().orElse(null), targetVersion);
        } catch (JSONException e) {
            logger.error("Unable to write failure results", e);
            throw e;
        }
        writeFailureStatus(payload, failureMsg);
    }

    private static void writeFailureStatus(PreCheckPayload payload, String failureMsg) throws Exception {
        PrecheckResultWriter resultWriter = new PrecheckResultWriter();
        resultWriter.writeErrorResult(payload, failureMsg);
    }
}

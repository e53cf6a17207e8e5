/*
 * Both public methods go through write, which prints the same leading keys. The two outputs differ
 * only in the status and in the final key.
 */
package com.vmware.hybridity.upgrade.precheck;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hybridity.upgrade.precheck.i18n.I18nUtil;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPayload;
import com.vmware.hybridity.upgrade.precheck.model.result.ResourceResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints the outcome of a task to stdout as one JSON object: the resource results when it ran, the
 * failure message when it could not.
 */
public class PrecheckResultWriter {
    /**
     * Field visibility ANY lets Jackson serialize the private fields of ResourceResult,
     * ValidationResult and Notification, which have no getters.
     */
    private static final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    public void writeResults(PreCheckPayload payload, List<ResourceResult> resourceResults) throws IOException {
        write(payload, "SUCCESS", "resourceResults", resourceResults);
    }

    public void writeErrorResult(PreCheckPayload payload, String messageKey) throws IOException {
        // The message text comes from I18nUtil, whose bundle must have been set by initialize
        // first, or getMessage hits a null bundle.
        write(payload, "FAILED", "message", I18nUtil.getMessage(messageKey));
    }

    private void write(PreCheckPayload payload, String status, String key, Object value) throws IOException {
        // LinkedHashMap keeps insertion order, so the output reads taskId, phase, targetVersion,
        // status, then resourceResults or message.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", payload.getTaskId());
        result.put("phase", payload.getPhase());
        result.put("targetVersion", payload.getTargetVersion());
        result.put("status", status);
        result.put(key, value);
        System.out.println(mapper.writeValueAsString(result));
    }
}

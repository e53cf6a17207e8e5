/*
 * Holds the task's input. The executor reads the phase, resources and id lists, and the result
 * writer echoes taskId, phase and targetVersion.
 */
package com.vmware.hybridity.upgrade.precheck.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The task that the program is called with: its phase, target version and resources, and the ids of
 * the prechecks to include or exclude.
 */
public class PreCheckPayload {
    private String taskId;
    private PreCheckPhase phase;
    private String targetVersion;
    private List<HcxResource> resources;
    /**
     * The id lists start empty, not null, so the executor's isEmpty and contains calls work when
     * no ids are given. resources has no default.
     */
    private List<String> inclusions = new ArrayList<>();
    private List<String> exclusions = new ArrayList<>();

    public PreCheckPayload() {
    }

    /**
     * Leaves resources null and both id lists empty.
     */
    public PreCheckPayload(String taskId, PreCheckPhase phase, String targetVersion) {
        this.taskId = taskId;
        this.phase = phase;
        this.targetVersion = targetVersion;
    }

    public String getTaskId() {
        return taskId;
    }

    public PreCheckPhase getPhase() {
        return phase;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public List<HcxResource> getResources() {
        return resources;
    }

    public List<String> getInclusions() {
        return inclusions;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    /**
     * Appends to the existing list and keeps duplicates; a null list is ignored and changes
     * nothing.
     */
    public void addInclusions(List<String> ids) {
        if (ids != null) {
            inclusions.addAll(ids);
        }
    }

    public void addExclusions(List<String> ids) {
        if (ids != null) {
            exclusions.addAll(ids);
        }
    }
}

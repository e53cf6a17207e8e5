package com.vmware.hybridity.upgrade.precheck.model.result;

/**
 * A message of a validation result, with its level and, for warnings and errors, the remedy and impact.
 */
public class Notification {
    public enum Level {
        INFO,
        WARNING,
        ERROR
    }

    private final Level level;
    private final String message;
    private final String remedy;
    private final String impact;

    public Notification(Level level, String message, String remedy, String impact) {
        this.level = level;
        this.message = message;
        this.remedy = remedy;
        this.impact = impact;
    }
}

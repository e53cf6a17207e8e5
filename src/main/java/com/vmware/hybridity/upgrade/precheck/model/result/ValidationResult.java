/*
 * Built through the nested Builder, which fills one instance directly. build returns that same
 * instance, so further builder calls still change a result already built.
 */
package com.vmware.hybridity.upgrade.precheck.model.result;

import com.vmware.hybridity.upgrade.precheck.model.PreCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one precheck on one resource.
 */
public class ValidationResult {
    private PreCheck precheck;
    /**
     * Stays 0 unless withEndTime is called.
     */
    private long endTime;
    private final List<Notification> notifications = new ArrayList<>();

    public static class Builder {
        private final ValidationResult result = new ValidationResult();

        public Builder withPrecheck(PreCheck precheck) {
            result.precheck = precheck;
            return this;
        }

        /**
         * Adds one notification per call, keeping call order.
         */
        public Builder addNotifications(Notification notification) {
            result.notifications.add(notification);
            return this;
        }

        public Builder withEndTime(long endTime) {
            result.endTime = endTime;
            return this;
        }

        public ValidationResult build() {
            return result;
        }
    }
}

/*
 * Every text goes through I18nUtil.getMessage, so each key must exist in the bundle loaded by
 * I18nUtil.initialize, or a MissingResourceException is thrown. Warnings and errors share
 * getNotification and differ only in level.
 */
package com.vmware.hybridity.upgrade.precheck.impl;

import com.vmware.hybridity.upgrade.precheck.i18n.I18nUtil;
import com.vmware.hybridity.upgrade.precheck.model.result.Notification;
import com.vmware.hybridity.upgrade.precheck.model.result.Notification.Level;

/**
 * Builds notifications from the message keys of the i18n bundle.
 */
public final class ResultUtils {
    public static Notification getInfoNotification(String messageKey) {
        // Info notifications carry only a message; remedy and impact stay null.
        return new Notification(Level.INFO, I18nUtil.getMessage(messageKey), null, null);
    }

    public static Notification getWarningNotification(String messageKey, Object[] args, String remedyKey,
                                                      String impactKey) {
        return getNotification(Level.WARNING, messageKey, args, remedyKey, impactKey);
    }

    public static Notification getErrorNotification(String messageKey, Object[] args, String remedyKey,
                                                    String impactKey) {
        return getNotification(Level.ERROR, messageKey, args, remedyKey, impactKey);
    }

    private static Notification getNotification(Level level, String messageKey, Object[] args, String remedyKey,
                                                String impactKey) {
        // args fill only the message pattern, while remedy and impact are formatted with no args.
        // A null remedyKey or impactKey makes the bundle lookup throw rather than giving a null
        // text.
        return new Notification(level, I18nUtil.getMessage(messageKey, args), I18nUtil.getMessage(remedyKey),
                I18nUtil.getMessage(impactKey));
    }
}

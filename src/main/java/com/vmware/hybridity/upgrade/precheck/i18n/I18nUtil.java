package com.vmware.hybridity.upgrade.precheck.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the precheck results in a resource bundle.
 */
public final class I18nUtil {
    private static ResourceBundle bundle;

    public static void initialize(Locale locale, String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale);
    }

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}

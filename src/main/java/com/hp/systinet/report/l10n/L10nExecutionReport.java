/*
 * Localized message for execution reports, holding a key and optional arguments, whose text is
 * looked up in the executionreportmessages bundle of this package.
 */
package com.hp.systinet.report.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nExecutionReport extends L10n {

    private static final long serialVersionUID = 2908741836850973127L;
    /**
     * Built from the package name, so moving this class moves where the bundle is looked up.
     */
    private static final String BUNDLE_NAME = L10nExecutionReport.class.getPackage().getName() + ".executionreportmessages";

    public L10nExecutionReport(String key) {
        super(key);
    }

    public L10nExecutionReport(String key, Object... arguments) {
        super(key, arguments);
    }

    @Override
    protected ResourceBundle getBundle(Locale locale) {
        // Throws MissingResourceException if no bundle exists for this base name.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}

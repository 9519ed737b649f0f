package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A localizable message: a key into a resource bundle and the arguments that its text is
 * formatted with.
 */
public abstract class L10n implements Serializable {

    private static final long serialVersionUID = -2375480447409046427L;

    private final String key;

    private final Object[] arguments;

    /**
     * Constructor
     * 
     * @param key key of the text in the bundle
     * @param arguments arguments of the text
     */
    protected L10n(String key, Object... arguments) {
        this.key = key;
        // The array is kept as given, not copied; its elements must be serializable for the
        // message to be.
        this.arguments = arguments;
    }

    /**
     * @param locale locale
     * @return the bundle that holds the text of the key
     */
    protected abstract ResourceBundle getBundle(Locale locale);

    /**
     * @param locale locale
     * @return the bundle's text for the key, formatted with the arguments
     */
    public String getMessage(Locale locale) {
        // MessageFormat treats single quotes in the text as escapes, so a literal apostrophe must
        // be written twice. A missing key throws MissingResourceException.
        return MessageFormat.format(getBundle(locale).getString(key), arguments);
    }
}

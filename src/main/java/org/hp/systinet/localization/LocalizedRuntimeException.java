package org.hp.systinet.localization;

import java.util.Locale;

/**
 * Runtime exception whose message is the text of a localizable message in the default locale.
 */
public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -6601386426413468153L;

    /**
     * Constructor
     * 
     * @param msg message
     */
    public LocalizedRuntimeException(L10n msg) {
        // The text is fixed at construction in the default locale of that moment; later locale
        // changes do not alter it.
        super(msg.getMessage(Locale.getDefault()));
    }
}

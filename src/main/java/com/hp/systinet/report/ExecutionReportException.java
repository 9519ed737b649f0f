/*
 * Unchecked, localized base exception for report failures; it only passes its L10n message to the
 * parent constructor.
 */
package com.hp.systinet.report;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

public class ExecutionReportException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 7044958349534259130L;

	public ExecutionReportException(L10n msg) {
		super(msg);
	}
}

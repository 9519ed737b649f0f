package com.hp.systinet.report;

import org.hp.systinet.localization.L10n;

/**
 * Thrown when the request which is writing to report is interrupted for whatever reason, and thus the report will not
 * be finished.
 */
public class ExecutionInterrupted extends ExecutionReportException {

	/**
	 * Constructor
	 * 
	 * @param msg message
	 */
	public ExecutionInterrupted(L10n msg) {
		// Signals that the report will not be finished; callers waiting on a response should stop.
		super(msg);
	}
}

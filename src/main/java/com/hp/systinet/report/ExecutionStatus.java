package com.hp.systinet.report;

/**
 * Execution status.
 */
public enum ExecutionStatus {

	/** Execution is still running */
	RUNNING,	
	
	/** executions has finished */
	FINISHED	
}

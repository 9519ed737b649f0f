/*
 * Implemented by components that are handed an ExecutionReportWriter for one report type.
 */
package com.hp.systinet.report;

public interface ExecutionReportAware<E extends ExecutionReport> {

    public void setExecutionReportWriter(ExecutionReportWriter<E> writer);
}

/*
 * Binds one report to the service so a running task can add items, update counters and texts, and
 * run request/response exchanges without passing the report id each time. Each counter or text
 * setter changes the held report object and then saves the whole object through updateReport, so
 * every field of that instance is written, not just the one changed. updateReport swaps in the
 * caller's instance, which later setters then modify and save.
 */
package com.hp.systinet.report.impl;

import com.hp.systinet.report.ExecutionReport;
import com.hp.systinet.report.ExecutionReportItemBase;
import com.hp.systinet.report.ExecutionReportService;
import com.hp.systinet.report.ExecutionReportWriter;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * <p> Implementation of ExecutionReportWriter. </p>
 */
public class ExecutionReportWriterImpl<E extends ExecutionReport> implements ExecutionReportWriter<E> {

    private ExecutionReportService executionReportService;
    /**
     * The instance every setter modifies and saves; replaced only by updateReport.
     */
    private E report;

    public ExecutionReportWriterImpl(ExecutionReportService executionReportService, E report) {
        Validate.notNull(report);
        Validate.notNull(executionReportService);
        this.report = report;
        this.executionReportService = executionReportService;
    }

    public void create(ExecutionReportItemBase item) {
        Validate.notNull(report);
        executionReportService.createReportItem(report.getId(), item);
    }

    public void update(ExecutionReportItemBase item) {
        Validate.notNull(item.getId());
        executionReportService.updateReportItem(item);
    }

    public void createMultiple(List<? extends ExecutionReportItemBase> items) {
        Validate.notNull(report);
        executionReportService.createReportItems(report.getId(), items);
    }

    public void setTotalCount(int total) {
        Validate.notNull(report);
        report.setTotalItemsCount(total);
        executionReportService.updateReport(report);
    }

    public void setProcessedCount(int processed) {
        Validate.notNull(report);
        report.setProcessedItemsCount(processed);
        executionReportService.updateReport(report);
    }

    public void addProcessedCount(int processed) {
        Validate.notNull(report);
        Integer i = report.getProcessedItemsCount();
        // A null processed count counts as zero: null plus 5 gives 5, 7 plus 5 gives 12.
        report.setProcessedItemsCount((i == null) ? processed : i.intValue() + processed);
        executionReportService.updateReport(report);
    }

    public void incProcessedCount() {
        Validate.notNull(report);
        Integer i = report.getProcessedItemsCount();
        report.setProcessedItemsCount((i == null) ? 1 : i.intValue() + 1);
        executionReportService.updateReport(report);
    }

    public void setProgressInfo(String progressInfo) {
        Validate.notNull(report);
        // The text is cut to at most 255 characters before it is stored.
        report.setProgressInfo(trimProgressInfo(progressInfo));
        executionReportService.updateReport(report);
    }

    public void setName(String name) {
        Validate.notNull(report);
        report.setName(name);
        executionReportService.updateReport(report);
    }

    public void setDescription(String desc) {
        Validate.notNull(report);
        report.setDescription(desc);
        executionReportService.updateReport(report);
    }

    public Long getReportId() {
        Validate.notNull(report);
        return report.getId();
    }

    public E getReport() {
        Validate.notNull(report);
        return report;
    }

    public void updateReport(E report) {
        Validate.notNull(report.getId());
        // Later setters modify and save this new instance rather than the one given to the
        // constructor.
        this.report = report;
        executionReportService.updateReport(report);
    }

    public boolean isReportMarkedStopped() {
        Long reportId = getReportId();
        Validate.notNull(reportId);
        return executionReportService.isMarkedStopped(reportId.longValue());
    }

    public void setRequest(byte[] request) {
        // The request number returned by the service is not passed on to the caller.
        executionReportService.setRequest(getReportId(), request);
    }

    /**
     * Same timeout rules as the service: negative checks once, zero waits without limit, positive
     * is a limit in milliseconds.
     */
    public InputStream getResponse(long timeout) {
        return executionReportService.getResponse(getReportId(), timeout);
    }

    public void setReportBlobProperty(String propertyName, InputStream stream) {
        executionReportService.setReportBlobProperty(getReportId(), propertyName, stream);
    }

    public boolean isNotificationEnabled() {
        return executionReportService.isNotificationEnabled(getReportId());
    }

    public String trimProgressInfo(String progressInfo) {
        String trimmedProgressInfo = progressInfo;
        // Text longer than 255 characters becomes its first 252 plus "...", exactly 255; a
        // 300-character text gives 255, while null and shorter text pass unchanged.
        if (progressInfo != null && progressInfo.length() > 255) {
            trimmedProgressInfo = progressInfo.substring(0, 252) + "...";
        }
        return trimmedProgressInfo;
    }

}

package com.hp.systinet.report;

import java.util.Date;

/**
 * Persistent report of a long-running task: its name, status, progress and item counts. The
 * stopped and notification flags and the expiry time are written only through
 * {@link ExecutionReportService}, never by updating the report.
 */
public class ExecutionReport {

    /**
     * There is no setter: the id is assigned when the report is created, and createReport refuses
     * a report that already has one.
     */
    private Long id;

    private String name;

    private String description;

    /** A new report is running until it is marked finished. */
    private ExecutionStatus status = ExecutionStatus.RUNNING;

    /**
     * markFinished sets it only once; a second call keeps the first date.
     */
    private Date endDate;

    private Integer totalItemsCount;

    /**
     * Null until set. markFinished fills an unset processed count with the number of stored items
     * (e.g. 2) and leaves a set count as it is.
     */
    private Integer processedItemsCount;

    /**
     * Text set through the writer is cut to 255 characters, e.g. 300 characters become the first
     * 252 followed by "...".
     */
    private String progressInfo;

    /**
     * Stopped, notification and expiry time have no accessors here; updating the report keeps the
     * values the service stored for them.
     */
    private Boolean stopped;

    private Boolean notification;

    private Date expiryTime;

    /**
     * findReport searches by either owner key, called with text for this one and with a number for
     * the other.
     */
    private String owningEntityStringFK;

    private Integer owningEntityNumberFK;

    /**
     * @return id, <code>null</code> until the report is created
     */
    public Long getId() {
        return id;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return status
     */
    public ExecutionStatus getStatus() {
        return status;
    }

    /**
     * @param status status
     */
    public void setStatus(ExecutionStatus status) {
        this.status = status;
    }

    /**
     * @return end date, set when the report is marked finished
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @param endDate end date
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @return total count of items that the task processes
     */
    public Integer getTotalItemsCount() {
        return totalItemsCount;
    }

    /**
     * @param totalItemsCount total count of items that the task processes
     */
    public void setTotalItemsCount(Integer totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    /**
     * @return count of processed items
     */
    public Integer getProcessedItemsCount() {
        return processedItemsCount;
    }

    /**
     * @param processedItemsCount count of processed items
     */
    public void setProcessedItemsCount(Integer processedItemsCount) {
        this.processedItemsCount = processedItemsCount;
    }

    /**
     * @return progress information
     */
    public String getProgressInfo() {
        return progressInfo;
    }

    /**
     * @param progressInfo progress information
     */
    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
    }

    /**
     * @return key of the entity that owns the report, as text
     */
    public String getOwningEntityStringFK() {
        return owningEntityStringFK;
    }

    /**
     * @param owningEntityStringFK key of the entity that owns the report, as text
     */
    public void setOwningEntityStringFK(String owningEntityStringFK) {
        this.owningEntityStringFK = owningEntityStringFK;
    }

    /**
     * @return key of the entity that owns the report, as number
     */
    public Integer getOwningEntityNumberFK() {
        return owningEntityNumberFK;
    }

    /**
     * @param owningEntityNumberFK key of the entity that owns the report, as number
     */
    public void setOwningEntityNumberFK(Integer owningEntityNumberFK) {
        this.owningEntityNumberFK = owningEntityNumberFK;
    }
}

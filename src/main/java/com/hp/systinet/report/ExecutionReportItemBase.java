package com.hp.systinet.report;

import java.util.Date;

/**
 * Persistent item of a report; subclasses add the data of their task.
 */
public class ExecutionReportItemBase {

    private Long id;

    /**
     * createReportItem sets it to the report that the item is created under.
     */
    private Long reportId;

    /**
     * Stamped by the service on create and on every update; the items of one batch share one
     * stamp.
     */
    private Date modified;

    /**
     * @return id, <code>null</code> until the item is created
     */
    public Long getId() {
        return id;
    }

    /**
     * @return id of the report that the item belongs to
     */
    public Long getReportId() {
        return reportId;
    }

    /**
     * @param reportId id of the report that the item belongs to
     */
    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * @return time of the last write
     */
    public Date getModified() {
        return modified;
    }

    /**
     * @param modified time of the last write
     */
    public void setModified(Date modified) {
        this.modified = modified;
    }
}

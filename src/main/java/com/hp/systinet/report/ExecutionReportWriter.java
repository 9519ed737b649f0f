package com.hp.systinet.report;

import java.io.InputStream;
import java.util.List;

/**
 * Write-only API for creating reports.
 * 
 */
public interface ExecutionReportWriter<E extends ExecutionReport> {

	/**
	 * Create single item
	 * 
	 * @param item item to create
	 */
	public void create(ExecutionReportItemBase item);

	/**
	 * Update item
	 * 
	 * @param item item to update
	 */
	public void update(ExecutionReportItemBase item);

	/**
	 * Create list of items
	 * 
	 * @param items items to create
	 */
	public void createMultiple(List<? extends ExecutionReportItemBase> items);

	/**
	 * Adjust total count
	 * 
	 * @param count total count of items that task is processing
	 */
	public void setTotalCount(int count);

	/**
	 * Adjust count of currently processed items
	 * 
	 * @param count currently processed items count
	 */
	public void setProcessedCount(int count);

	/**
	 * Add to count of currently processed items
	 * 
	 * @param count currently processed items count
	 */
	public void addProcessedCount(int count);

	/**
	 * Increase count of processed items by one
	 */
	public void incProcessedCount();
	
	/**
	 * Set progress information
	 * 
	 * @param info String with progress information
	 */
	public void setProgressInfo(String info);

	/**
	 * set the name
	 * @param name name
	 */
	public void setName(String name);

	/**
	 * set the description
	 * @param description description
	 */
	public void setDescription(String description);

	/**
	 * @return report id
	 */
	public Long getReportId();

	/**
	 * Obtain persisted report
	 * 
	 * @return the report, or <code>null</code> if not existent
	 */
	public E getReport();

	/**
	 * Store the report
	 * 
	 * @param report report to store
	 */
	public void updateReport(E report);

	/**
	 * Determines if report is marked as 'should be stopped'.
	 * 
	 * @return true if the report is marked as stopped
	 */
	public boolean isReportMarkedStopped();

	/**
	 * Sets the request. Same as {@link ExecutionReportService#setRequest(long, InputStream)} but with
	 * current (this) report id.
	 * 
	 * @param request request data
	 * @throws IllegalArgumentException if caller requested uploading but further processing shouldn't be allowed: 
	 * <ul><li>report status is FINISHED or the previous request was made and not responded to.</li>
	 * <li>or the record where the request is supposed to be set
	 * doesn't exist.</li>
	 * </ul>
	 */
	public void setRequest(byte[] request);

	/**
	 * Gets response. Same as {@link ExecutionReportService#getResponse(long, long)} but with
	 * current (this) report id.
	 * 
	 * @param timeout milliseconds to wait; negative checks once, zero waits without limit
	 * @return response
	 * @throws ExecutionInterrupted
	 */
	public InputStream getResponse(long timeout) throws ExecutionInterrupted;

	/**
	 * Sets binary property of report. Same as {@link ExecutionReportService#setReportBlobProperty(long, String, InputStream)}
	 * but with current (this) report id.
	 * 
	 * @param propertyName property name
	 * @param propertyValue property value
	 */
    public void setReportBlobProperty(String propertyName, InputStream propertyValue);

    /**
     * Checks if notification is enabled.
     * @return true if notification is enabled, false on error or if notification is not existent
     */
    public boolean isNotificationEnabled();
}

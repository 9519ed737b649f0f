package com.hp.systinet.report;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Filter;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Service for persisting execution including detailed report. Writing detailed report supports storing and reading data
 * in chunks that don't all have to fit into memory. This is useful in long running and multi-request functions.
 */
public interface ExecutionReportService {

    /**
     * Bean name under which this service is registered. The request/response methods form a strict
     * alternation per report: setRequest is refused once the report is FINISHED or while the
     * previous request is still unanswered, and setResponse applies only while the report is
     * RUNNING. Numbers grow by one per request, so a caller waiting in getResponse can tell an
     * answered request from a pending or stale one.
     */
    public static final String BEAN_ID = "executionReportService";

    /**
     * Read report from DB
     * 
     * @param id report id
     * @return the report
     * @deprecated use {@link #getReport(long, Class)} instead.
     */
    @Deprecated
    public ExecutionReport getReport(long id);

    /**
     * Read report from DB
     * 
     * @param id report id
     * @param clazz the report's class
     * @return the report
     */
    public <R extends ExecutionReport> R getReport(long id, Class<R> clazz);

    /**
     * Find reports of specified name
     * 
     * @param name name
     * @return reports
     * @deprecated use {@link #findReport(String, Class)} instead.
     */
    @Deprecated
    public List<ExecutionReport> findReport(String name);

    /**
     * Find reports of specified name
     * 
     * @param name name
     * @param clazz the report's class
     * @return reports
     */
    public <R extends ExecutionReport> List<R> findReport(String name, Class<R> clazz);

    /**
     * Find reports by type
     * 
     * @param type report's type
     * @return reports
     * @deprecated use {@link #findReport(Integer, Class)} instead.
     */
    @Deprecated
    public List<ExecutionReport> findReport(Integer type);

    /**
     * Find reports by type
     * 
     * @param type report's type
     * @param clazz the report's class
     * @return reports
     */
    public <R extends ExecutionReport> List<R> findReport(Integer type, Class<R> clazz);

    /**
     * Find reports
     * 
     * @param filter reports filter
     * @param pagination pagination
     * @param order order
     * @return paginated result
     * @deprecated use {@link #findReport(Filter, Pagination, Order, Class)} instead.
     */
    @Deprecated
    public PaginatedResult<ExecutionReport> findReport(Filter filter, Pagination pagination, Order order);

    /**
     * Find reports
     * 
     * @param filter reports filter
     * @param pagination pagination
     * @param order order
     * @param clazz the report's class
     * @return paginated result
     */
    public <R extends ExecutionReport> PaginatedResult<R> findReport(Filter filter, Pagination pagination, Order order,
            Class<R> clazz);
        
    /**
     * Create report
     * 
     * @param report the report
     */
    public void createReport(ExecutionReport report);

    /**
     * Update report
     * 
     * @param report the report
     */
    public void updateReport(ExecutionReport report);

    /**
     * Delete report
     * 
     * @param report the report
     */
    public void deleteReport(ExecutionReport report);

    /**
     * Delete report by id
     * 
     * @param id report's id
     */
    public void deleteReport(long id);

    /**
     * Get count of reports that satisfy filter
     * 
     * @param filter reports filter
     * @return count
     * @deprecated use {@link #getReportCount(Filter, Class)} instead.
     */
    @Deprecated
    public int getReportCount(Filter filter);

    /**
     * Get count of reports that satisfy filter
     * 
     * @param filter reports filter
     * @param clazz the report's class
     * @return count
     */
    public int getReportCount(Filter filter, Class<? extends ExecutionReport> clazz);

    /**
     * Count report items of the report
     * 
     * @param reportId report id
     * @param filter items filter
     * @return count of items
     * @deprecated use {@link #getReportItemCount(long, Filter, Class)} instead.
     */
    @Deprecated
    public int getReportItemCount(long reportId, Filter filter);

    /**
     * Count report items of the report
     * 
     * @param reportId report id
     * @param filter items filter
     * @param clazz items class
     * @return count of items
     */
    public int getReportItemCount(long reportId, Filter filter, Class<? extends ExecutionReportItemBase> clazz);

    /**
     * Get single item by id
     * 
     * @param id item id
     * @return the item
     */
    public <T extends ExecutionReportItemBase> T getReportItem(long id, Class<T> clazz);

    /**
     * Find report items
     * 
     * @param reportId report id
     * @param filter filter
     * @param pagination pagination
     * @param order order
     * @param clazz items class
     * @return items
     */
    public <T extends ExecutionReportItemBase> PaginatedResult<T> findReportItem(long reportId, Filter filter, Pagination pagination,
            Order order, Class<T> clazz);

    /**
     * Create report item
     * 
     * @param reportId id of the report
     * @param item item to create
     */
    public void createReportItem(long reportId, ExecutionReportItemBase item);

    /**
     * Create a chunk of report items
     * 
     * @param reportId id of the report
     * @param items items to create
     */
    public void createReportItems(long reportId, List<? extends ExecutionReportItemBase> items);

    /**
     * Update persistent item
     * 
     * @param item item to update
     */
    public void updateReportItem(ExecutionReportItemBase item);

    /**
     * Delete item from persistence
     * 
     * @param item item to delete
     */
    public void deleteReportItem(ExecutionReportItemBase item);

    /**
     * Delete item by id
     * 
     * @param id item id
     */
    public void deleteReportItem(long id);

    /**
     * Mark report as finished
     * 
     * @param reportId report id
     */
    public void markFinished(long reportId);

    /**
     * Get distinct values that the report items has for specified property
     * 
     * @param reportId report id
     * @param propName property name
     * @param clazz items class
     * @return list of distinct values of property
     */
    public List listDistinctValues(long reportId, String propName, Class<? extends ExecutionReportItemBase> clazz);

    /**
     * Sets report expiration time, when the task is finished.
     * 
     * @param reportId report id
     * @param expiryTime expiration time to set
     * @param onTaskFinish set time only when task is finished
     */
    public void setReportExpiryTime(long reportId, Date expiryTime, boolean onTaskFinish);

    /**
     * Marks the report as 'should be stopped'.
     * 
     * @param reportId report id
     */
    public void markStopped(long reportId);

    /**
     * Determines if report is marked as 'should be stopped'.
     * 
     * @param reportId report id
     * @return true if the report is marked as stopped
     */
    public boolean isMarkedStopped(long reportId);

    /**
     * Returns report binary property.
     * 
     * @param reportId report id
     * @param propertyName property name
     * @return property value
     */
    public InputStream getReportBlobProperty(long reportId, String propertyName);

    /**
     * Sets report binary property.
     * 
     * @param reportId report id
     * @param propertyName property name
     * @param propertyValue property value
     */
    public void setReportBlobProperty(long reportId, String propertyName, InputStream propertyValue);

    /**
     * Returns report item binary property.
     * 
     * @param itemId report item id
     * @param propertyName property name
     * @return property value
     */
    public InputStream getReportItemBlobProperty(long itemId, String propertyName);

    /**
     * Sets report item binary property.
     * 
     * @param itemId report item id
     * @param propertyName property name
     * @param propertyValue property value
     */
    public void setReportItemBlobProperty(long itemId, String propertyName, InputStream propertyValue);


    /**
     * Sets the (next) request. 
     * 
     * @param reportId report id
     * @param request request data
     * @return request number
     * @throws IllegalArgumentException if caller requested uploading but further processing shouldn't be allowed: 
     * <ul><li>report status is FINISHED</li>
     * <li>the previous request was made and not responded to.</li>
     * </ul>
     */
    public int setRequest(long reportId, InputStream request);

    /**
     * Sets the request. 
     * <p>Same as {@link #setRequest(long, InputStream)} but with InputStream passed in byte[] (is converted to InputStream
     * at very top level).
     * 
     * @param reportId report id
     * @param request request data
     * @return request number
     * @throws IllegalArgumentException if caller requested uploading but further processing shouldn't be allowed: 
     * <ul><li>report status is FINISHED</li>
     * <li>the previous request was made and not responded to.</li>
     * </ul>
     */
    public int setRequest(long reportId, byte[] request);
    
    /**
     * Sets the response to request identified by number. Can be called only if report status is RUNNING.
     * 
     * @param reportId report id
     * @param requestNumber request number
     * @param response response
     */
    public void setResponse(long reportId, int requestNumber, InputStream response);

    /**
     * Sets the response to request identified by number. Can be called only if report status is RUNNING.
     * <p>Same as {@link #setResponse(long, int, InputStream)} but with InputStream passed in byte[] (is converted to InputStream
     * at very top level). 
     * 
     * @param reportId report id
     * @param requestNumber request number
     * @param response response
     */
    public void setResponse(long reportId, int requestNumber, byte[] response);

    
    /**
     * Returns information about the current open connection: number and input stream.
     * 
     * @param reportId report id
     * @return connection info or null if there is no open connection
     */
    public Pair<Integer, InputStream> getCurrentRequest(long reportId);
    
    /**
     * Returns true is there is open connection, i.e. the current request wasn't responded.
     * 
     * @param reportId report id
     * @return true is there is open connection
     */
    public boolean hasCurrentRequest(long reportId);

    /**
     * Gets response to specified request. If the response isn't ready, waits till is (for UI client). If the response
     * isn't ready and the response isn't expected, i.e. status == FINISHED and 
     * <li>requestNumber > lastRequestNumber) or (in progress and (requestNumber < lastRequestNumber)</li>
     *  throws ExecutionError
     * 
     * @param reportId the report id
     * @param timeout milliseconds to wait; negative checks once, zero waits without limit
     * @return response
     * @throws ExecutionInterrupted
     */
    public InputStream getResponse(long reportId, long timeout) throws ExecutionInterrupted;

    /**
     * Determine if report notification is enabled
     * @param reportId report id
     * @return true if notification is enabled
     */
    public boolean isNotificationEnabled(long reportId);

    /**
     * Enable/disable report notification 
     * @param reportId report id
     * @param enabled whether notification is enabled
     */
    public void setNotificationEnabled(long reportId, boolean enabled);
            
}

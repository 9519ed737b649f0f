package com.hp.systinet.report.impl;

import com.hp.systinet.persistence.dao.selection.Filter;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.report.ExecutionReport;
import com.hp.systinet.report.ExecutionReportItemBase;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Dao for handling {@link ExecutionReport}.
 */
public interface ExecutionReportDao {

    /**
     * Returns report by id or <code>null</code>
     * 
     * @param reportId report id
     * @return the report or <code>null</code>
     */
    public <R extends ExecutionReport> R getReport(long reportId, Class<R> clazz);

    /**
     * Find reports defined by filter, pagination and order.
     * @param filter filter
     * @param pagination pagination. Might be <code>null</code> - means no pagination.
     * @param order order
     * @return paginated result
     */
    public <R extends ExecutionReport> PaginatedResult<R> findReport(Filter filter, Pagination pagination, Order order,
            Class<R> clazz);

    /**
     * Persist report
     * 
     * @param report report to persist
     */
    public void createReport(ExecutionReport report);

    /**
     * Update report in persistence
     * 
     * @param report report to update
     */
    public void updateReport(ExecutionReport report);

    /**
     * Delete report by id
     * 
     * @param id id
     */
    public void deleteReport(long id);
    /**
     * Delete report by id
     * 
     * @param id id
     */
    public void deleteReport(long id, Class<? extends ExecutionReport> clazz);

    /**
     * Count reports
     * @param filter filter
     * @return count of reports satisfying filter
     */
    public int getReportsCount(Filter filter, Class<? extends ExecutionReport> clazz);
    
    /**
     * Returns item by id
     * 
     * @param itemId item id
     * @return item
     */
    public <T extends ExecutionReportItemBase> T getReportItem(long itemId, Class<T> clazz);
    
    /**
     * Returns list of items satisfying filter and pagination
     * @param reportId id of the report
     * @param filter filter. Can be <code>null</code> - means no filter.
     * @param pagination pagination. Can be <code>null</code> - means no pagination.
     * @param order order. Can be <code>null</code> - means no order.
     * @return report items
     */
    public <T extends ExecutionReportItemBase> PaginatedResult<T> findReportItem(long reportId, Filter filter, Pagination pagination,
            Order order, Class<T> clazz);
    
    /**
     * Create report item in persistence
     * 
     * @param reportId id of the report
     * @param item item to store
     */
    public void createReportItem(long reportId, ExecutionReportItemBase item);
    
    /**
     * Create several report items in a single transaction.
     * 
     * @param reportId report id
     * @param items report items to write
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
     * @param itemId id of item to delete
     */
    public void deleteReportItem(long itemId, Class<? extends ExecutionReportItemBase> clazz);
    
    /**
     * Delete item from persistence
     * 
     * @param itemId id of item to delete
     */
    public void deleteReportItem(long itemId);
    
    /**
     * Count report items of the report
     * @param reportId id of the report
     * @param filter filter
     * @return count of items satisfying filter
     */
    public int getReportItemsCount(long reportId, Filter filter, Class<? extends ExecutionReportItemBase> clazz);
    
    /**
     * Get distinct values of specified property 
     * @param reportId report id 
     * @param propName property name
     * @return list of distinct values that report items has for property
     */
    public List listDistinctValues(long reportId, String propName, Class<? extends ExecutionReportItemBase> clazz);
    
    /**
     * Sets report expiration time.
     * 
     * @param reportId report id
     * @param expiryTime expiration time to set
     * @param increaseOnly set the time only if it is later than the current one
     */
    public void setReportExpiryTime(long reportId, Date expiryTime, boolean increaseOnly);
    
    /**
     * sets report marked as stopped if its status is 'RUNNING'.
     * 
     * @param reportId report id
     */
    public void setReportStoppedIfRunning(long reportId);


    /**
     * determines if the report is marked as stopped
     * 
     * @param reportId report id
     * @return true if the report is marked as stopped
     */
    public boolean isReportStopped(long reportId);

    /**
     * Returns report binary property.
     * 
     * @param reportId report id.
     * @param propertyName property name
     * @return property value
     */
    public InputStream getReportBlobProperty(long reportId, String propertyName);

    /**
     * Sets binary property of report.
     * 
     * @param reportId report id.
     * @param propertyName property name
     * @param propertyValue property value
     */
    public void setReportBlobProperty(long reportId, String propertyName, InputStream propertyValue);

    /**
     * Returns report item binary property.
     * 
     * @param itemId report item id.
     * @param propertyName property name
     * @return property value
     */
    public InputStream getReportItemBlobProperty(long itemId, String propertyName);
    
    /**
     * Sets binary property to report item.
     * 
     * @param itemId item id
     * @param propertyName property name
     * @param propertyValue property value
     */
    public void setReportItemBlobProperty(long itemId, String propertyName, InputStream propertyValue);

    /**
     * @param reportId report id.
     * @return RequestResponse for given execution report id.
     */
    public RequestResponse getRequestResponse(long reportId);
    
    /**
     * Sets first request. The data is used as persistence OPEN signal (has impact to some decision making processes).
     * Caller MUST lock the RequestResponse when downloading (i.e. setting 100MB of data).
     * 
     * @param reportId report id.
     * @param request request data
     * @return {@code true} if the request has been set (there wasn't any), {@code false} otherwise
     */
    public boolean setFirstRequest(long reportId, InputStream request);
    
    /**
     * Sets another request when the previous is already responded to. It's possible to check with lastRequestNumber
     * that the last client's request was responded to.
     * 
     * 
     * @param reportId report id
     * @param request request data
     * @param lastRequestNumber we assume that after the lastRequestNumber is written, no other request is written. The
     *        method fails and returns false when there is another one.
     * @return {@code true} if the new request has been set; {@code false} otherwise. 
     */
    public boolean setAnotherRequest(long reportId, InputStream request, int lastRequestNumber);
    
    
    /**
     * Sets a response.
     * 
     * @param reportId report id
     * @param requestNumber requestNumber to which we set response (it can be too old, then it fails and returns False)
     * @param response response data
     
     * @return {@code true} if the responses has been set; {@code false} otherwise. 
     */
    public boolean setResponse(long reportId, int requestNumber, InputStream response);
    
    /**
     * @param reportId report id
     * 
     * @return {@code true} the current request isn't responded; {@code false} otherwise.
     * 
     */
    public boolean hasRequest(long reportId);

    /**
     * Determines if notification is enabled for given report.
     * 
     * @param reportId report id
     * @return true is enabled
     */
    public boolean isNotificationEnabled(long reportId);
    
    /**
     * Enables/disables notification for given report.
     * 
     * @param reportId report id
     * @param enabled whether notification is enabled
     */
    public void setNotificationEnabled(long reportId, boolean enabled);
}

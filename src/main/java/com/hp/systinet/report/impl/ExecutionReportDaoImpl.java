/*
 * Hibernate-backed storage for execution reports, their items, per-property blobs and the
 * request/response exchange attached to each report. Listings are built as Hibernate criteria from
 * the caller's filter, with a reportId restriction for items. When paging, addOrder appends an id
 * sort, and the loaded reports, items and pages are passed to evict. The stopped flag, expiry,
 * notification, blobs and the request/response row are written with HQL bulk updates that change
 * columns without loading objects. The request/response methods form a handshake on one
 * RequestResponse row: setFirstRequest, then alternating setResponse and setAnotherRequest, each
 * succeeding only when exactly one row matched its conditions.
 */
package com.hp.systinet.report.impl;

import com.hp.systinet.persistence.dao.hibernate.filter.CriteriaFilter;
import com.hp.systinet.persistence.dao.selection.Filter;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.report.ExecutionReport;
import com.hp.systinet.report.ExecutionReportItemBase;
import com.hp.systinet.report.ExecutionStatus;
import com.hp.systinet.report.hibernate.type.ExecutionStatusEnumType;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Implementation of {@link ExecutionReportDao}.
 */
public class ExecutionReportDaoImpl extends BasicHibernateDao implements ExecutionReportDao {

    /** Constant EXECUTION_REPORT_BLOB */
    private static final String EXECUTION_REPORT_BLOB = "ExecutionReportBlob_";

    /** Constant EXECUTION_REPORT_ITEM_BLOB */
    private static final String EXECUTION_REPORT_ITEM_BLOB = "ExecutionReportItemBlob_";

    /**
     * Used only to log the update count of setReportStoppedIfRunning at debug level.
     */
    private static final Log log = LogFactory.getLog(ExecutionReportDaoImpl.class);

    /** {@inheritDoc} */
    public <R extends ExecutionReport> R getReport(long reportId, Class<R> clazz) {
        // The cast from HibernateTemplate.get is unchecked; a missing id gives null, which is
        // still passed to evict and returned.
        @SuppressWarnings("unchecked")
        R report = (R) getHibernateTemplate().get(clazz, reportId);
        evict(report, false);
        return report;
    }

    /** {@inheritDoc} */
    public <R extends ExecutionReport> PaginatedResult<R> findReport(Filter filter, Pagination pagination, Order order, Class<R> clazz) {
        DetachedCriteria crit = createDetachedCriteria(clazz);
        if (filter != null) {
            // Only CriteriaFilter instances are supported: any other Filter implementation fails
            // here with ClassCastException, while a null filter leaves the query unrestricted.
            crit = crit.add(((CriteriaFilter) filter).getCriterion());
        }
        // with pagination, results are additionally sorted by id so that pages are stable
        crit = addOrder(crit, order, pagination != null);
        // The page is computed over the criteria with "id" as the id property, and the loaded
        // records are handed to evict before the result is returned.
        PaginatedResult<R> res = paginatedResultForCriteria(crit, pagination, "id");
        evict(res.getRecords(), false);
        return res;
    }

    /** {@inheritDoc} */
    public void createReport(ExecutionReport report) {
        Validate.notNull(report);
        getHibernateTemplate().save(report);
        // Write methods call evict with true after saving or updating, while read methods pass
        // false.
        evict(report, true);
    }

    /** {@inheritDoc} */
    public void updateReport(ExecutionReport report) {
        Validate.notNull(report);
        getHibernateTemplate().update(report);
        evict(report, true);
    }

    /** {@inheritDoc} */
    public void deleteReport(long reportId) {
        // Uses the ExecutionReport base class as the entity type for the load and delete.
        this.deleteReport(reportId, ExecutionReport.class);
    }

    /** {@inheritDoc} */
    public void deleteReport(long reportId, Class<? extends ExecutionReport> clazz) {
        // load gets the report without a query of its own. All items with this reportId are
        // removed by one HQL bulk delete before the report itself is deleted. flush forces both
        // deletes to run now rather than at the end of the session.
        Object report = getHibernateTemplate().load(clazz, reportId);
        getHibernateTemplate().bulkUpdate("delete from ExecutionReportItemBase item where item.reportId = ?", reportId);
        getHibernateTemplate().delete(report);
        getHibernateTemplate().flush();
    }

    /** {@inheritDoc} */
    public <T extends ExecutionReportItemBase> T getReportItem(long itemId, Class<T> clazz) {
        Validate.notNull(clazz);
        T item = (T) getHibernateTemplate().get(clazz, itemId);
        evict(item, false);
        return item;
    }

    /** {@inheritDoc} */
    public <T extends ExecutionReportItemBase> PaginatedResult<T> findReportItem(long reportId, Filter filter, Pagination pagination,
            Order order, Class<T> clazz) {
        Validate.notNull(clazz);
        DetachedCriteria crit = DetachedCriteria.forClass(clazz);
        // Items are always restricted to the given report, and the optional filter is added on top
        // of that restriction.
        crit = crit.add(Restrictions.eq("reportId", reportId));
        if (filter != null) {
            crit = crit.add(((CriteriaFilter) filter).getCriterion());
        }
        // with pagination, results are additionally sorted by id so that pages are stable
        crit = addOrder(crit, order, pagination != null);
        PaginatedResult<T> res = paginatedResultForCriteria(crit, pagination, "id");
        evict(res.getRecords(), false);
        return res;
    }
    
    /** {@inheritDoc} */
    public void createReportItem(long reportId, ExecutionReportItemBase item) {
        Validate.notNull(item);
        // The item receives this report id and the current time as its modified stamp before it is
        // saved.
        createReportItem(reportId, item, new Date());
        evict(item, true);
    }

    /** {@inheritDoc} */
    public void createReportItems(long reportId, List<? extends ExecutionReportItemBase> items) {
        Validate.notNull(items);
        // One timestamp is taken for the whole batch, so every item of a call gets the same
        // modified value; an empty list saves nothing but is still passed to evict.
        Date now = new Date();
        for (ExecutionReportItemBase item : items) {
            createReportItem(reportId, item, now);
        }
        evict(items, true);
    }

    /** {@inheritDoc} */
    public void updateReportItem(ExecutionReportItemBase item) {
        Validate.notNull(item);
        // modified is refreshed on every update, so it records the last write rather than the
        // creation time.
        item.setModified(new Date());
        getHibernateTemplate().update(item);
        evict(item, true);
    }

    /** {@inheritDoc} */
    public void deleteReportItem(long itemId, Class<? extends ExecutionReportItemBase> clazz) {
        Object item = getHibernateTemplate().get(clazz, itemId);
        getHibernateTemplate().delete(item);
        getHibernateTemplate().flush();
    }

    /** {@inheritDoc} */
    public void deleteReportItem(long itemId) {
        // Without a class, the ExecutionReportItemBase base type is used to look the item up.
        this.deleteReportItem(itemId, ExecutionReportItemBase.class);
    }

    /** {@inheritDoc} */
    public int getReportsCount(Filter filter, Class<? extends ExecutionReport> clazz) {
        DetachedCriteria crit = DetachedCriteria.forClass(clazz);
        if (filter != null) {
            crit = crit.add(((CriteriaFilter) filter).getCriterion());
        }
        // countForCriteria counts rows of the criteria keyed by the id property; a null filter
        // counts every report of the class.
        return countForCriteria(crit, "id");
    }
    
    /** {@inheritDoc} */
    public int getReportItemsCount(long reportId, Filter filter, Class<? extends ExecutionReportItemBase> clazz) {
        DetachedCriteria crit = DetachedCriteria.forClass(clazz);
        // Uses the same report restriction and filter handling as findReportItem, so counts match
        // the item listings for the same filter.
        crit.add(Restrictions.eq("reportId", reportId));
        if (filter != null) {
            crit = crit.add(((CriteriaFilter) filter).getCriterion());
        }
        return countForCriteria(crit, "id");
    }

    /** {@inheritDoc} */
    public List listDistinctValues(long reportId, String propertyName, Class<? extends ExecutionReportItemBase> clazz) {
        DetachedCriteria crit = DetachedCriteria.forClass(clazz);
        crit.add(Restrictions.eq("reportId", reportId));
        // The projection replaces the entity result with the distinct values of propertyName among
        // this report's items; the query is run with null pagination.
        crit.setProjection(Projections.distinct(Projections.property(propertyName)));
        return paginationForCriteria(crit, null, "id");
    }
    
    /** {@inheritDoc} */
    public void setReportExpiryTime(final long reportId, final Date expiryTime, final boolean increaseOnly) {

        final String EXPIRY_TIME_PARAM = "expiryTime";
        final String ID_PARAM = "id";

        getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException {
                // Both occurrences of the expiryTime named parameter bind to the same value. With
                // increaseOnly the time only moves later: a stored 10:00 with a new 09:00 matches
                // no row, while a new 11:00 replaces it. A stored null never satisfies the
                // comparison under SQL rules, so it is not set either.
                String queryString = "update ExecutionReport set expiryTime = :" + EXPIRY_TIME_PARAM + " where id = :" + ID_PARAM;
                if (increaseOnly) {
                    queryString += " and expiryTime < :" + EXPIRY_TIME_PARAM;
                }
                Query queryObject = session.createQuery(queryString).setParameter(EXPIRY_TIME_PARAM, expiryTime).setParameter(ID_PARAM,
                        reportId);
                // The update count goes back to execute but this method ignores it, so a missing
                // report raises no error.
                return queryObject.executeUpdate();
            }
        });
    }

    /** {@inheritDoc} */
    public void setReportStoppedIfRunning(final long reportId) {

        int updateCount = (Integer) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException {
                String queryString = "update ExecutionReport set stopped = true where id = ? and status = ?";
                // The status is bound through ExecutionStatusEnumType so the enum is written the
                // same way the status column is mapped; a FINISHED report keeps its stopped value.
                Query queryObject = session.createQuery(queryString).setParameter(0, reportId).setParameter(1, ExecutionStatus.RUNNING,
                        Hibernate.custom(ExecutionStatusEnumType.class));
                return queryObject.executeUpdate();
            }
        });
        // An update count of 0 means the report does not exist or is not RUNNING; the count is
        // only logged and never reaches the caller.
        if (log.isDebugEnabled()) {
            log.debug("ExecutionReportDaoImpl.setReportStoppedIfRunning: updateCount=" + updateCount);
        }
    }

    /** {@inheritDoc} */
    public boolean isReportStopped(long reportId) {
        List<?> queryResult = getHibernateTemplate().find("select stopped from ExecutionReport where id = ?", reportId);
        if (queryResult.isEmpty()) {
            // report not found
            return false;
        } else {
            Boolean stopped = (Boolean) queryResult.get(0);
            // A missing report and a null stopped column both read as not stopped.
            return stopped != null && stopped.booleanValue();
        }
    }

    /** {@inheritDoc} */
    public InputStream getReportBlobProperty(long reportId, String propertyName) {

        return getBlobProperty(EXECUTION_REPORT_BLOB, reportId, propertyName);
    }

    /** {@inheritDoc} */
    public void setReportBlobProperty(long reportId, String propertyName, InputStream propertyValue) {

        setBlobProperty(EXECUTION_REPORT_BLOB, reportId, propertyName, propertyValue);
    }

    /** {@inheritDoc} */
    public InputStream getReportItemBlobProperty(long itemId, String propertyName) {

        return getBlobProperty(EXECUTION_REPORT_ITEM_BLOB, itemId, propertyName);
    }

    /** {@inheritDoc} */
    public void setReportItemBlobProperty(long itemId, String propertyName, InputStream propertyValue) {

        setBlobProperty(EXECUTION_REPORT_ITEM_BLOB, itemId, propertyName, propertyValue);
    }

    private InputStream getBlobProperty(String entityName, long id, String propertyName) {

        // The entity name is the prefix plus the property name, so a report property X is read
        // from ExecutionReportBlob_X by the owner's id; with no matching row the result is null.
        List list = getHibernateTemplate().find("select blob from " + entityName + propertyName + " where id = ?", id);
        if (!list.isEmpty()) {
            return (InputStream)list.get(0);
        } else {
            return null;
        }
    }

    private void setBlobProperty(String entityName, long id, String propertyName, InputStream propertyValue) {

        // each blob property is mapped as its own entity named by prefix and property name
        StringBuilder updateBuilder = new StringBuilder();
        updateBuilder.append("update ").append(entityName).append(propertyName).append(" set blob = ? where id = ?");
     
        // The update only changes an existing row for this id; when none exists nothing is stored
        // and no error is raised.
        getHibernateTemplate().bulkUpdate(updateBuilder.toString(), new Object[]{ propertyValue, id});
        // The caller's stream is closed here once the update has run, so it cannot be reused after
        // the call; closeQuietly ignores close failures.
        IOUtils.closeQuietly(propertyValue);
    }

    /** {@inheritDoc} */
    public RequestResponse getRequestResponse(long reportId) {

        // The RequestResponse row shares its id with the report, so it is fetched by reportId;
        // null is returned when there is none.
        RequestResponse requestResponse = (RequestResponse) getHibernateTemplate().get(RequestResponse.class, reportId);
        evict(requestResponse, false);
        
        return requestResponse;
    }

    /** {@inheritDoc} */
    public boolean setFirstRequest(final long reportId, final InputStream request) {

        // executeUpdate returns the number of changed rows, and success is reported only when
        // exactly one row changed.
        return 1 == (Integer) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Succeeds only for a RUNNING report whose request slot has never been used
                // (requestNumber null), which then holds request 1. A second call, or a call on a
                // FINISHED report, matches no row and returns false.
                String query = "update RequestResponse "
                        + "set requestNumber = 1, data = :blob " 
                        + "where id = :id and requestNumber is null and status = :status";
                Query queryObject = session.createQuery(query).setParameter("id", reportId)
                        .setParameter("status", ExecutionStatus.RUNNING)
                        .setParameter("blob", request);
                return queryObject.executeUpdate();
            }
        });
    }
    
    /** {@inheritDoc} */
    public boolean setAnotherRequest(final long reportId, final InputStream request, final int lastRequestNumber) {
        
        return 1 == (Integer) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // A new request is accepted only while the caller's lastRequestNumber is still
                // current and already answered. Example: with requestNumber 3 and responseNumber
                // 3, last 3 gives request 4. If responseNumber is still 2, or another request
                // already made it 4, no row matches and false is returned. The new request
                // overwrites the data column that held the previous response.
                String query = "update RequestResponse set requestNumber = requestNumber + 1, data = :blob where id = :id and requestNumber = :last and responseNumber = requestNumber and status = :status";
                Query queryObject = session.createQuery(query).setParameter("id", reportId).setParameter("status", ExecutionStatus.RUNNING).setParameter("blob",
                        request).setParameter("last", lastRequestNumber);
                return queryObject.executeUpdate();
            }
        });
    }

    /** {@inheritDoc} */
    public boolean setResponse(final long reportId, final int requestNum, final InputStream response) {
        return 1 == (Integer) getHibernateTemplate().execute(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // A response is stored only for the current request number and only once. With
                // requestNumber 4 and responseNumber 3, a response for 4 sets responseNumber to 4
                // and replaces data. A repeat for 4, or a stale 3, matches no row. Request and
                // response share the single data column, so it holds the latest message written.
                String query = "update RequestResponse set responseNumber = requestNumber, data = :blob where id = :id and requestNumber = :num and (responseNumber is null or responseNumber < :num) and status = :status";
                Query queryObject = session.createQuery(query).setParameter("id", reportId).setParameter("status", ExecutionStatus.RUNNING).setParameter("blob",
                        response).setParameter("num", requestNum);
                return queryObject.executeUpdate();
            }
        });
    }

    /** {@inheritDoc} */
    public boolean hasRequest(long reportId) {

        List<RequestResponse> list = getHibernateTemplate().find(
                "select new RequestResponse(r.requestNumber, r.responseNumber)" + " from RequestResponse r where r.id = ?", reportId);
        if (!list.isEmpty()) {
            RequestResponse r = list.get(0);
            // A request is open when one was set and it is unanswered or newer than the response:
            // 4 and 3 gives true, 4 and 4 gives false, and no row or no request gives false.
            return r.getRequestNumber() != null
                    && (r.getResponseNumber() == null || r.getRequestNumber().intValue() > r.getResponseNumber().intValue());
        }
        else{
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNotificationEnabled(long reportId) {

        List<?> queryResult = getHibernateTemplate().find("select notification from ExecutionReport where id = ?", reportId);
        if (queryResult.isEmpty()) {
            return false;
        } else {
            // Boolean.TRUE.equals turns a missing report or a null notification column into false.
            return Boolean.TRUE.equals(queryResult.get(0));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setNotificationEnabled(long reportId, boolean enabled) {
        
        // No row changes when the report does not exist, and the update count is discarded.
        getHibernateTemplate().bulkUpdate("update ExecutionReport set notification = ? where id = ?", new Object[] {enabled, reportId});
    }
    
    private void createReportItem(long reportId, ExecutionReportItemBase item, Date stamp) {

        // Any reportId already on the item is overwritten, so the argument decides which report
        // the item belongs to.
        item.setReportId(reportId);
        item.setModified(stamp);
        getHibernateTemplate().save(item);
    }

    /**
     * Appends the caller's order and, when needOrder is set, an ascending id sort as tie-breaker.
     * Examples: order on name ascending with paging gives name asc then id asc. Order on id
     * descending with paging gives only id desc. No order with paging gives id asc, and no order
     * without paging adds nothing.
     */
    private DetachedCriteria addOrder(DetachedCriteria crit, Order order, boolean needOrder) {

        final String ID_PROPERTY = "id";
        DetachedCriteria ret = crit;
        boolean needIdSort = needOrder;
        if (order != null) {
            if (order.isDesc()) {
                ret = ret.addOrder(org.hibernate.criterion.Order.desc(order.getProperty()));
            } else {
                ret = ret.addOrder(org.hibernate.criterion.Order.asc(order.getProperty()));
            }
            if (needIdSort) {
                // if order is given, id is sorted only when order property is not id
                needIdSort = !ID_PROPERTY.equals(order.getProperty());
            }
        }
        if (needIdSort) {
            ret = ret.addOrder(org.hibernate.criterion.Order.asc(ID_PROPERTY));
        }
        return ret;
    }
}

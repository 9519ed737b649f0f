/*
 * Exposes storage of execution reports and their items through a DAO, wrapping each call in a
 * Spring transaction and checking id presence before create, update and delete. Besides record
 * handling, it runs a numbered request/response exchange on a report: setRequest stores a request
 * numbered one past the last, setResponse answers a given number, and getResponse polls until the
 * matching response appears, the report is stopped or a timeout runs out. When the DAO reports a
 * failed exchange write, the service reads back the report's request/response state and throws
 * ExecutionReportException with a localized reason chosen from it. markFinished fills any missing
 * item counts from the stored item count before setting the end date.
 */
package com.hp.systinet.report.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Filter;
import com.hp.systinet.persistence.dao.selection.FilterFactory;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.report.ExecutionInterrupted;
import com.hp.systinet.report.ExecutionReport;
import com.hp.systinet.report.ExecutionReportException;
import com.hp.systinet.report.ExecutionReportItemBase;
import com.hp.systinet.report.ExecutionReportService;
import com.hp.systinet.report.ExecutionStatus;
import com.hp.systinet.report.l10n.L10nExecutionReport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>
 * Implementation of ExecutionReportService.
 * </p>
 */
public class ExecutionReportServiceImpl implements ExecutionReportService {
    /**
     * Milliseconds getResponse sleeps between polls; a positive timeout with less time left than
     * this sleeps only the remainder.
     */
    private static final long POLLING_INTERVAL = 5000;

    /**
     * Performs every read and write; this class adds only argument checks, transaction boundaries
     * and the mapping of failed exchange writes to exceptions.
     */
    private ExecutionReportDao executionReportDao;

    /**
     * Database transaction manager
     */
    private PlatformTransactionManager transactionManager;

    @Required
    public void setExecutionReportDao(ExecutionReportDao executionReportDao) {
        this.executionReportDao = executionReportDao;
    }

    @Required
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Transactional(readOnly = true)
    @Deprecated
    public ExecutionReport getReport(long reportId) {
        return getReport(reportId, ExecutionReport.class);
    }

    @Transactional(readOnly = true)
    public <R extends ExecutionReport> R getReport(long reportId, Class<R> reportClass) {
        return executionReportDao.getReport(reportId, reportClass);
    }

    @Transactional(readOnly = true)
    @Deprecated
    public List<ExecutionReport> findReport(String owningEntity) {
        return findReport(owningEntity, ExecutionReport.class);
    }


    @Transactional(readOnly = true)
    public <R extends ExecutionReport> List<R> findReport(String owningEntity, Class<R> reportClass) {
        // Matches on the string owner key and passes no paging or order, so every matching record
        // is returned in the DAO's default order.
        return executionReportDao.findReport(FilterFactory.eq("owningEntityStringFK", owningEntity), null, null, reportClass).getRecords();
    }

    @Transactional(readOnly = true)
    @Deprecated
    public List<ExecutionReport> findReport(Integer owningEntity) {
        return findReport(owningEntity, ExecutionReport.class);
    }

    @Transactional(readOnly = true)
    public <R extends ExecutionReport> List<R> findReport(Integer owningEntity, Class<R> reportClass) {
        // Same lookup as the string variant, but on the numeric owner key.
        return executionReportDao.findReport(FilterFactory.eq("owningEntityNumberFK", owningEntity), null, null, reportClass).getRecords();
    }

    @Transactional(readOnly = true)
    @Deprecated
    public PaginatedResult<ExecutionReport> findReport(Filter filter, Pagination paging, Order order) {
        return findReport(filter, paging, order, ExecutionReport.class);
    }

    @Transactional(readOnly = true)
    public <R extends ExecutionReport> PaginatedResult<R> findReport(Filter filter, Pagination paging, Order order, Class<R> reportClass) {
        return executionReportDao.findReport(filter, paging, order, reportClass);
    }

    @Transactional
    public void createReport(ExecutionReport report) {
        // A new report must not carry an id yet; Validate.isTrue throws IllegalArgumentException
        // before the DAO is called.
        Validate.isTrue(report.getId() == null);
        executionReportDao.createReport(report);
    }

    @Transactional
    public void updateReport(ExecutionReport report) {
        Validate.notNull(report.getId());
        executionReportDao.updateReport(report);
    }

    @Transactional
    public void deleteReport(ExecutionReport report) {
        Validate.notNull(report.getId());
        // The runtime class is passed along so the DAO deletes from the report's concrete type,
        // unlike the id-only overload below.
        executionReportDao.deleteReport(report.getId(), report.getClass());
    }

    @Transactional
    public void deleteReport(long reportId) {
        executionReportDao.deleteReport(reportId);
    }

    @Transactional(readOnly = true)
    public int getReportCount(Filter filter) {
        return getReportCount(filter, ExecutionReport.class);
    }

    @Transactional(readOnly = true)
    public int getReportCount(Filter filter, Class<? extends ExecutionReport> reportClass) {
        return executionReportDao.getReportsCount(filter, reportClass);
    }

    @Transactional(readOnly = true)
    @Deprecated
    public int getReportItemCount(long reportId, Filter filter) {
        return getReportItemCount(reportId, filter, ExecutionReportItemBase.class);
    }

    @Transactional(readOnly = true)
    public int getReportItemCount(long reportId, Filter filter, Class<? extends ExecutionReportItemBase> itemClass) {
        return executionReportDao.getReportItemsCount(reportId, filter, itemClass);
    }

    @Transactional(readOnly = true)
    public <T extends ExecutionReportItemBase> T getReportItem(long itemId, Class<T> itemClass) {
        return executionReportDao.getReportItem(itemId, itemClass);
    }

    @Transactional(readOnly = true)
    public <T extends ExecutionReportItemBase> PaginatedResult<T> findReportItem(long reportId, Filter filter, Pagination pagination, Order order, Class<T> itemClass) {
        return executionReportDao.findReportItem(reportId, filter, pagination, order, itemClass);
    }

    @Transactional
    public void createReportItem(long reportId, ExecutionReportItemBase item) {
        Validate.isTrue(item.getId() == null);
        executionReportDao.createReportItem(reportId, item);
    }

    @Transactional
    public void createReportItems(long reportId, List<? extends ExecutionReportItemBase> items) {
        for (ExecutionReportItemBase itemBase : items) {
            // All items are checked before any is stored, so a single item that already has an id
            // rejects the whole batch and nothing is written.
            Validate.isTrue(itemBase.getId() == null);
        }

        executionReportDao.createReportItems(reportId, items);
    }

    @Transactional
    public void updateReportItem(ExecutionReportItemBase item) {
        Validate.notNull(item.getId());
        executionReportDao.updateReportItem(item);
    }

    @Transactional
    public void deleteReportItem(ExecutionReportItemBase item) {
        Validate.notNull(item.getId());
        // getId is boxed; the notNull check above guarantees longValue can unbox it.
        executionReportDao.deleteReportItem(item.getId().longValue(), item.getClass());
    }

    @Transactional
    public void deleteReportItem(long itemId) {
        executionReportDao.deleteReportItem(itemId);
    }

    @Transactional
    public void markFinished(long reportId) {
        ExecutionReport report = executionReportDao.getReport(reportId, ExecutionReport.class);
        // A report that is already finished is left untouched, so a repeated call does not move
        // its end date.
        if (ExecutionStatus.FINISHED.equals(report.getStatus())) {
            return;
        }

        // Only counts left null are filled in; values a writer set during execution are kept.
        boolean calcTotal = report.getTotalItemsCount() == null;
        boolean calcProcessed = report.getProcessedItemsCount() == null;

        if (calcTotal || calcProcessed) {
            // Both missing counts take the number of stored items of any item type; a report with
            // 40 items and no counts ends with total 40 and processed 40.
            int total = executionReportDao.getReportItemsCount(reportId, null, ExecutionReportItemBase.class);
            if (calcTotal) {
                report.setTotalItemsCount(total);
            }
            if (calcProcessed) {
                report.setProcessedItemsCount(total);
            }
        }

        report.setStatus(ExecutionStatus.FINISHED);
        // The end date is the server clock at the moment of this call.
        report.setEndDate(new Date());
        executionReportDao.updateReport(report);
    }

    @Transactional(readOnly = true)
    public List listDistinctValues(long reportId, String propertyName, Class<? extends ExecutionReportItemBase> clazz) {
        return executionReportDao.listDistinctValues(reportId, propertyName, clazz);
    }

    @Transactional
    public void setReportExpiryTime(long reportId, Date expiryTime, boolean increaseOnly) {
        executionReportDao.setReportExpiryTime(reportId, expiryTime, increaseOnly);
    }

    @Transactional
    public void markStopped(long reportId) {
        executionReportDao.setReportStoppedIfRunning(reportId);
    }

    @Transactional(readOnly = true)
    public boolean isMarkedStopped(long reportId) {
        return executionReportDao.isReportStopped(reportId);
    }

    @Transactional(readOnly = true)
    public InputStream getReportBlobProperty(long reportId, String propertyName) {
        return executionReportDao.getReportBlobProperty(reportId, propertyName);
    }

    @Transactional
    public void setReportBlobProperty(long reportId, String propertyName, InputStream value) {
        executionReportDao.setReportBlobProperty(reportId, propertyName, value);
    }

    @Transactional(readOnly = true)
    public InputStream getReportItemBlobProperty(long itemId, String propertyName) {
        return executionReportDao.getReportItemBlobProperty(itemId, propertyName);
    }

    @Transactional
    public void setReportItemBlobProperty(long itemId, String propertyName, InputStream value) {
        executionReportDao.setReportItemBlobProperty(itemId, propertyName, value);
    }

    /**
     * Stores a request and returns its number, one above the last; the first request gets 1, and
     * after request 3 the next gets 4.
     */
    @Transactional
    public int setRequest(long reportId, InputStream request) {
        boolean updated;
        // Throws report_not_found when the report does not exist, before any write is tried.
        RequestResponse info = getRequestResponse(reportId);

        Integer lastReqNum = info.getRequestNumber();

        if (lastReqNum == null) {
            updated = executionReportDao.setFirstRequest(reportId, request);
            lastReqNum = 0;
        } else {
            // The last known number is passed so the DAO can refuse the write when the stored
            // state has moved on since it was read.
            updated = executionReportDao.setAnotherRequest(reportId, request, lastReqNum);
        }

        if (updated) {
            return lastReqNum + 1;
        } else {
            // On a refused write the reason comes from the state read before the attempt: a
            // finished report is checked first, then a request still waiting for its answer.
            if (ExecutionStatus.FINISHED.equals(info.getStatus())) {
                throw new ExecutionReportException(new L10nExecutionReport("report_finished"));
            }

            // lastReqNum was set to 0 for a first request, so this test applies only to later
            // ones; with last request 2 and response 1 or none, the answer is still outstanding.
            if (lastReqNum > 0 && (info.getResponseNumber() == null || info.getResponseNumber() < lastReqNum)) {
                throw new ExecutionReportException(new L10nExecutionReport("request_outstanding"));
            }

            throw new ExecutionReportException(new L10nExecutionReport("unknown_reason"));
        }
    }

    @Transactional
    public int setRequest(long reportId, byte[] request) {
        return setRequest(reportId, new ByteArrayInputStream(request));
    }

    @Transactional
    public void setResponse(long reportId, final int requestNumber, InputStream response) {
        // The DAO returns false when it did not store the response; only then is the state reread
        // to explain why.
        if (!executionReportDao.setResponse(reportId, requestNumber, response)) {
            RequestResponse info = getRequestResponse(reportId);

            if (ExecutionStatus.FINISHED.equals(info.getStatus())) {
                throw new ExecutionReportException(new L10nExecutionReport("report_finished"));
            } else if (info.getResponseNumber() != null && info.getResponseNumber() >= requestNumber) {
                throw new ExecutionReportException(new L10nExecutionReport("response_already_given"));
            } else if (info.getRequestNumber() != null && info.getRequestNumber() == requestNumber) {
                throw new ExecutionReportException(new L10nExecutionReport("unknown_reason"));
            }

            throw new ExecutionReportException(new L10nExecutionReport("no_such_request"));
        }
    }

    @Transactional
    public void setResponse(long reportId, final int requestNumber, byte[] response) {
        setResponse(reportId, requestNumber, new ByteArrayInputStream(response));
    }

    @Transactional(readOnly = true)
    public Pair<Integer, InputStream> getCurrentRequest(long reportId) {
        // Throws report_not_found for a missing report.
        RequestResponse response = getRequestResponse(reportId);

        Integer req = response.getRequestNumber();
        if (req != null) {
            Integer res = response.getResponseNumber();
            // The request is current while no response exists or the last response has a lower
            // number; the caller then owns the returned data stream.
            if (res == null || res < req) {
                return new Pair<Integer, InputStream>(req, response.getData());
            }
        }

        // Nothing is returned in this case, so the fetched data stream is closed here.
        release(response);
        return null;
    }

    @Transactional(readOnly = true)
    public boolean hasCurrentRequest(long reportId) {
        return executionReportDao.hasRequest(reportId);
    }

    /**
     * A negative timeout checks once and returns null, zero waits without limit, and a positive
     * value waits at most that many milliseconds.
     */
    public InputStream getResponse(final long reportId, long timeout) {
        long startTime = System.currentTimeMillis();
        while (true) {
            TransactionTemplate tt = new TransactionTemplate(transactionManager);

            // Each poll runs in its own short transaction instead of one transaction held open for
            // the whole wait.
            RequestResponse requestResponse = tt.execute(new TransactionCallback<RequestResponse>() {
                public RequestResponse doInTransaction(TransactionStatus transactionStatus) {
                    return getRequestResponse(reportId);
                }
            });

            // A stopped report ends the wait with ExecutionInterrupted whatever the timeout.
            if (Boolean.TRUE.equals(requestResponse.isStopped())) {
                release(requestResponse);
                throw new ExecutionInterrupted(new L10nExecutionReport("task_stopped"));
            }

            Integer req = requestResponse.getRequestNumber();

            if (req == null) {
                release(requestResponse);
                throw new ExecutionReportException(new L10nExecutionReport("no_such_request"));
            }

            Integer res = requestResponse.getResponseNumber();
            // A response number equal to the request number means the current request is answered;
            // the stream is returned open and the caller must close it.
            if (res != null && res.equals(req)) {
                return requestResponse.getData();
            }

            // The data stream of an unanswered poll is closed before sleeping, so each iteration
            // fetches and releases its own stream.
            release(requestResponse);

            if (timeout < 0) {
                return null;
            } else if (timeout == 0) {
                sleep(POLLING_INTERVAL);
            } else {
                // With timeout 12000 the loop polls at 0, 5000 and 10000, sleeps the remaining
                // 2000, polls once more, then finds no time left and returns null.
                long leftTime = startTime + timeout - System.currentTimeMillis();
                if (leftTime <= 0) {
                    break;
                }
                if (leftTime > POLLING_INTERVAL) {
                    sleep(POLLING_INTERVAL);
                } else {
                    sleep(leftTime);
                }
            }
        }

        return null;
    }

    @Transactional(readOnly = true)
    public boolean isNotificationEnabled(long reportId) {
        return executionReportDao.isNotificationEnabled(reportId);
    }

    @Transactional
    public void setNotificationEnabled(long reportId, boolean enabled) {
        executionReportDao.setNotificationEnabled(reportId, enabled);
    }

    /**
     * Closes all resources of the request response structure
     */
    private void release(RequestResponse response) {
        // closeQuietly ignores errors on close, so releasing never masks the exception that
        // follows it.
        if (response.getData() != null) {
            IOUtils.closeQuietly(response.getData());
        }
    }

    /**
     * An interrupt only cuts the current sleep short; the caller's loop then polls again.
     */
    private void sleep(long length) {
        try {
            Thread.sleep(length);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private RequestResponse getRequestResponse(long reportId) {
        RequestResponse ret = executionReportDao.getRequestResponse(reportId);
        // A null from the DAO means the report does not exist; this maps it to report_not_found so
        // callers never receive null.
        if (ret == null) {
            throw new ExecutionReportException(new L10nExecutionReport("report_not_found"));
        }

        return ret;
    }

}

/*
 * Exercises the report service and the report writer against stored data: report and item
 * lifecycle, lookups by owner and by filter with paging and ordering, item time stamps, finishing,
 * expiry, stop and notification flags, and progress written through a writer. The last test checks
 * that a writer updating its report does not overwrite state written meanwhile through the
 * service.
 */
package com.hp.systinet.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.persistence.dao.selection.FilterFactory;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.report.impl.ExecutionReportWriterImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * Reports, items, progress and report state.
 */
public class ExecutionReportServiceTest extends ExecutionReportTestSupport {

    @Test
    public void reportsAreCreatedReadUpdatedAndDeletedWithTheirItems() {
        ExecutionReport report = new ExecutionReport();
        report.setName("first");
        service.createReport(report);
        assertEquals(ExecutionStatus.RUNNING, service.getReport(report.getId()).getStatus());
        // A report that already has an id is refused with IllegalArgumentException instead of
        // being created again.
        try {
            service.createReport(report);
            fail("a report with an id is created again");
        } catch (IllegalArgumentException expected) {
        }

        report.setName("second");
        service.updateReport(report);
        assertEquals("second", service.getReport(report.getId(), ExecutionReport.class).getName());

        ExecutionReportItemBase item = new ExecutionReportItemBase();
        service.createReportItem(report.getId(), item);
        // Deleting a report also deletes its items, so the item read back by id is null; the
        // delete-by-id form below does the same for the report.
        service.deleteReport(report);
        assertNull(service.getReport(report.getId()));
        assertNull(service.getReportItem(item.getId(), ExecutionReportItemBase.class));

        long id = newReport().getId();
        service.deleteReport(id);
        assertNull(service.getReport(id));
    }

    @Test
    public void reportsAreFoundByOwnerAndByFilterOnePageAtATime() {
        // A random owner keeps these three reports apart from those of other tests; the numeric
        // key is derived from it so both finders select the same three.
        String owner = UUID.randomUUID().toString();
        int number = owner.hashCode();
        for (String name : new String[] {"b", "c", "a"}) {
            ExecutionReport report = new ExecutionReport();
            report.setName(name);
            report.setOwningEntityStringFK(owner);
            report.setOwningEntityNumberFK(number);
            service.createReport(report);
        }
        assertEquals(3, service.findReport(owner).size());
        assertEquals(3, service.findReport(number).size());

        // Trace: by name descending the order is c, b, a; the page from index 1 with at most one
        // record holds b, while the total count stays 3.
        PaginatedResult<ExecutionReport> page = service.findReport(FilterFactory.eq("owningEntityStringFK", owner),
                new Pagination(1, 1), new Order("name", true));
        assertEquals(1, page.getRecords().size());
        assertEquals("b", page.getRecords().get(0).getName());
        assertEquals(3, page.getTotalCount());
        assertEquals(3, service.getReportCount(FilterFactory.eq("owningEntityNumberFK", number)));
    }

    @Test
    public void itemsAreStampedFoundUpdatedAndDeleted() throws Exception {
        long reportId = newReport().getId();
        ExecutionReportItemBase single = new ExecutionReportItemBase();
        service.createReportItem(reportId, single);
        assertEquals(Long.valueOf(reportId), single.getReportId());
        // The sleep separates the single item's stamp from the batch's; the two batch items share
        // one stamp, so modified has 2 distinct values over 3 items.
        Thread.sleep(5);
        List<ExecutionReportItemBase> batch = Arrays.asList(new ExecutionReportItemBase(), new ExecutionReportItemBase());
        service.createReportItems(reportId, batch);
        assertEquals(3, service.getReportItemCount(reportId, null, ExecutionReportItemBase.class));
        assertEquals(2, service.listDistinctValues(reportId, "modified", ExecutionReportItemBase.class).size());

        // The filter on the batch stamp matches both batch items (total 2); by id descending the
        // one-record first page is expected to hold the second batch item.
        PaginatedResult<ExecutionReportItemBase> page = service.findReportItem(reportId,
                FilterFactory.eq("modified", batch.get(0).getModified()), new Pagination(0, 1), new Order("id", true),
                ExecutionReportItemBase.class);
        assertEquals(batch.get(1).getId(), page.getRecords().get(0).getId());
        assertEquals(2, page.getTotalCount());

        ExecutionReportItemBase read = service.getReportItem(single.getId(), ExecutionReportItemBase.class);
        Date created = read.getModified();
        // updateReportItem restamps modified, so after the sleep the stored stamp is later than at
        // creation.
        Thread.sleep(5);
        service.updateReportItem(read);
        assertTrue(service.getReportItem(single.getId(), ExecutionReportItemBase.class).getModified().after(created));

        service.deleteReportItem(single);
        service.deleteReportItem(batch.get(0).getId());
        // One item deleted by object and one by id leave 1 of 3; the count overload without a
        // class gives the same.
        assertEquals(1, service.getReportItemCount(reportId, null));
    }

    @Test
    public void aBatchWithOneStoredItemIsRejectedWhole() {
        long reportId = newReport().getId();
        ExecutionReportItemBase stored = new ExecutionReportItemBase();
        service.createReportItem(reportId, stored);
        try {
            // The second element already has an id, so the whole batch is refused and the new
            // first element is not stored either, leaving the count at 1.
            service.createReportItems(reportId, Arrays.asList(new ExecutionReportItemBase(), stored));
            fail("a batch with a stored item is created");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, service.getReportItemCount(reportId, null, ExecutionReportItemBase.class));
    }

    @Test
    public void markFinishedFillsUnsetCountsOnce() {
        ExecutionReport report = newReport();
        report.setTotalItemsCount(10);
        service.updateReport(report);
        service.createReportItems(report.getId(), Arrays.asList(new ExecutionReportItemBase(), new ExecutionReportItemBase()));

        // markFinished sets FINISHED and an end date, keeps the total count 10 the caller set, and
        // fills the unset processed count from the 2 stored items.
        service.markFinished(report.getId());
        ExecutionReport finished = service.getReport(report.getId());
        assertEquals(ExecutionStatus.FINISHED, finished.getStatus());
        assertNotNull(finished.getEndDate());
        assertEquals(Integer.valueOf(10), finished.getTotalItemsCount());
        assertEquals(Integer.valueOf(2), finished.getProcessedItemsCount());

        service.createReportItem(report.getId(), new ExecutionReportItemBase());
        // A second markFinished changes nothing: the third item does not raise the processed count
        // and the end date stays the same.
        service.markFinished(report.getId());
        ExecutionReport again = service.getReport(report.getId());
        assertEquals(finished.getEndDate(), again.getEndDate());
        assertEquals(Integer.valueOf(2), again.getProcessedItemsCount());
    }

    @Test
    public void increaseOnlyMovesTheExpiryTimeOnlyLater() {
        long reportId = newReport().getId();
        Date now = new Date();
        Date earlier = new Date(now.getTime() - 60000);
        Date later = new Date(now.getTime() + 60000);
        // Trace: set to now; earlier with increase-only true is ignored; later with true is
        // applied; earlier with false overwrites, so the time can move back.
        service.setReportExpiryTime(reportId, now, false);
        assertEquals(1, expiringAt(now));
        service.setReportExpiryTime(reportId, earlier, true);
        assertEquals(1, expiringAt(now));
        service.setReportExpiryTime(reportId, later, true);
        assertEquals(1, expiringAt(later));
        service.setReportExpiryTime(reportId, earlier, false);
        assertEquals(1, expiringAt(earlier));
    }

    /**
     * Counts reports whose expiry time equals the given instant exactly, so 1 confirms the time
     * stored for this report.
     */
    private static int expiringAt(Date time) {
        return service.getReportCount(FilterFactory.eq("expiryTime", time), ExecutionReport.class);
    }

    @Test
    public void onlyARunningReportIsMarkedStopped() {
        long running = newReport().getId();
        long finished = newReport().getId();
        service.markFinished(finished);
        assertFalse(service.isMarkedStopped(running));
        // markStopped on the finished report leaves it unmarked; only the running one becomes
        // stopped.
        service.markStopped(running);
        service.markStopped(finished);
        assertTrue(service.isMarkedStopped(running));
        assertFalse(service.isMarkedStopped(finished));
    }

    @Test
    public void notificationIsEnabledAndDisabled() {
        long reportId = newReport().getId();
        assertFalse(service.isNotificationEnabled(reportId));
        service.setNotificationEnabled(reportId, true);
        assertTrue(service.isNotificationEnabled(reportId));
        service.setNotificationEnabled(reportId, false);
        assertFalse(service.isNotificationEnabled(reportId));
    }

    @Test
    public void theWriterStoresProgressAndItems() {
        ExecutionReport report = newReport();
        ExecutionReportWriter<ExecutionReport> writer = new ExecutionReportWriterImpl<ExecutionReport>(service, report);
        writer.setName("name");
        writer.setDescription("description");
        writer.setTotalCount(9);
        writer.setProcessedCount(2);
        // Processed count trace: set to 2, add 3, increment by 1, giving the 6 checked below.
        writer.addProcessedCount(3);
        writer.incProcessedCount();
        // 300 characters of progress information come back as the first 252 plus "...", 255
        // characters in all.
        char[] longInfo = new char[300];
        Arrays.fill(longInfo, 'x');
        writer.setProgressInfo(new String(longInfo));
        ExecutionReportItemBase item = new ExecutionReportItemBase();
        // create and createMultiple store one item each under the writer's report; update adds
        // none, so 2 items are counted.
        writer.create(item);
        writer.createMultiple(Arrays.asList(new ExecutionReportItemBase()));
        writer.update(item);

        ExecutionReport read = service.getReport(writer.getReportId());
        assertEquals("name", read.getName());
        assertEquals("description", read.getDescription());
        assertEquals(Integer.valueOf(9), read.getTotalItemsCount());
        assertEquals(Integer.valueOf(6), read.getProcessedItemsCount());
        assertEquals(new String(longInfo, 0, 252) + "...", read.getProgressInfo());
        assertEquals(2, service.getReportItemCount(report.getId(), null, ExecutionReportItemBase.class));

        read.setName("replaced");
        // updateReport stores the given report and also makes it the writer's own copy, as both
        // reads below show.
        writer.updateReport(read);
        assertEquals("replaced", service.getReport(report.getId()).getName());
        assertEquals("replaced", writer.getReport().getName());
    }

    @Test
    public void updatingAReportKeepsWhatTheServiceWroteMeanwhile() throws Exception {
        ExecutionReport report = newReport();
        long id = report.getId();
        ExecutionReportWriter<ExecutionReport> writer = new ExecutionReportWriterImpl<ExecutionReport>(service, report);
        Date expiry = new Date(System.currentTimeMillis() + 3600000);
        // These service calls write stop, notification, expiry, request and blob state after the
        // writer was given its copy of the report.
        service.markStopped(id);
        service.setNotificationEnabled(id, true);
        service.setReportExpiryTime(id, expiry, false);
        service.setRequest(id, "request".getBytes());
        service.setReportBlobProperty(id, "attachment", stream("blob"));

        // The writer writes its copy of the report here; the asserts below show that none of the
        // state written through the service was overwritten.
        writer.incProcessedCount();

        assertTrue(writer.isReportMarkedStopped());
        assertTrue(writer.isNotificationEnabled());
        assertEquals(1, expiringAt(expiry));
        assertEquals(Integer.valueOf(1), service.getCurrentRequest(id).getFirst());
        assertEquals("blob", text(service.getReportBlobProperty(id, "attachment")));
    }
}

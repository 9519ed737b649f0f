/*
 * Exercises binary properties of reports and items and the numbered request/response exchange,
 * through the service and through the writer, checking what each call returns and which calls are
 * refused with which bundle message and exception class.
 */
package com.hp.systinet.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.report.impl.ExecutionReportWriterImpl;

import java.io.InputStream;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Binary properties and the request/response exchange, and their refusals.
 */
public class ExecutionReportExchangeTest extends ExecutionReportTestSupport {

    /**
     * Expected refusal texts are looked up by key in this bundle in the default locale, so the
     * tests compare against the bundle text rather than literal strings.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.hp.systinet.report.l10n.executionreportmessages");

    @Test
    public void blobPropertiesGiveBackTheStoredBytes() throws Exception {
        ExecutionReport report = newReport();
        ExecutionReportItemBase item = new ExecutionReportItemBase();
        service.createReportItem(report.getId(), item);
        // A property that was never set reads as null, for a report and for an item alike.
        assertNull(service.getReportBlobProperty(report.getId(), "attachment"));
        assertNull(service.getReportItemBlobProperty(item.getId(), "attachment"));

        service.setReportBlobProperty(report.getId(), "attachment", stream("report"));
        service.setReportItemBlobProperty(item.getId(), "attachment", stream("item"));
        assertEquals("report", text(service.getReportBlobProperty(report.getId(), "attachment")));
        assertEquals("item", text(service.getReportItemBlobProperty(item.getId(), "attachment")));

        // The writer sets the property on the report it was built with, replacing the earlier
        // bytes under the same name.
        new ExecutionReportWriterImpl<ExecutionReport>(service, report).setReportBlobProperty("attachment", stream("writer"));
        assertEquals("writer", text(service.getReportBlobProperty(report.getId(), "attachment")));
    }

    @Test
    public void requestsAreNumberedAndAnswered() throws Exception {
        long id = newReport().getId();
        assertFalse(service.hasCurrentRequest(id));
        // setRequest returns the number of the new request, 1 for a report that has had none; the
        // response read just below is null while request 1 is unanswered.
        assertEquals(1, service.setRequest(id, stream("q1")));
        assertTrue(service.hasCurrentRequest(id));
        Pair<Integer, InputStream> request = service.getCurrentRequest(id);
        assertEquals(Integer.valueOf(1), request.getFirst());
        assertEquals("q1", text(request.getSecond()));
        assertNull(service.getResponse(id, -1));

        // Answering request 1 clears the current request, while the response stays readable.
        service.setResponse(id, 1, stream("a1"));
        assertFalse(service.hasCurrentRequest(id));
        assertNull(service.getCurrentRequest(id));
        assertEquals("a1", text(service.getResponse(id, -1)));

        // The byte-array overloads carry on the same numbering: q2 gets 2 and, once it is
        // answered, q3 gets 3.
        assertEquals(2, service.setRequest(id, "q2".getBytes()));
        service.setResponse(id, 2, "a2".getBytes());
        assertEquals(3, service.setRequest(id, "q3".getBytes()));
        assertEquals("q3", text(service.getCurrentRequest(id).getSecond()));
    }

    @Test
    public void getResponseGivesUpAfterItsTimeout() {
        long id = newReport().getId();
        service.setRequest(id, "q".getBytes());
        // With no answer coming, getResponse(id, 300) must block at least 300 ms and then return
        // null.
        long start = System.currentTimeMillis();
        assertNull(service.getResponse(id, 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void aWaitingGetResponseReturnsTheResponseSetByAnotherThread() throws Exception {
        ExecutionReport report = newReport();
        final long id = report.getId();
        ExecutionReportWriter<ExecutionReport> writer = new ExecutionReportWriterImpl<ExecutionReport>(service, report);
        writer.setRequest("q".getBytes());
        // The client thread plays the answering side: it reads the current request's number and
        // answers it, while the main thread waits up to 30 s in getResponse.
        Thread client = new Thread() {
            public void run() {
                Pair<Integer, InputStream> request = service.getCurrentRequest(id);
                service.setResponse(id, request.getFirst(), "answer".getBytes());
            }
        };
        client.start();
        assertEquals("answer", text(writer.getResponse(30000)));
        client.join();
    }

    @Test
    public void refusalsCarryTheBundleMessage() {
        long id = newReport().getId();
        // Refusals in order: no request yet gives no_such_request; an unanswered request blocks a
        // new one; number 5 was never issued; request 1 cannot be answered twice; after
        // markStopped, waiting for a response throws ExecutionInterrupted.
        refused("no_such_request", ExecutionReportException.class, () -> service.getResponse(id, -1));
        service.setRequest(id, "q".getBytes());
        refused("request_outstanding", ExecutionReportException.class, () -> service.setRequest(id, "q".getBytes()));
        refused("no_such_request", ExecutionReportException.class, () -> service.setResponse(id, 5, "a".getBytes()));
        service.setResponse(id, 1, "a".getBytes());
        refused("response_already_given", ExecutionReportException.class, () -> service.setResponse(id, 1, "a".getBytes()));
        service.markStopped(id);
        refused("task_stopped", ExecutionInterrupted.class, () -> service.getResponse(id, -1));

        // Once finished, both sides of the exchange are refused, and the unknown id -1 is refused
        // as report_not_found.
        service.markFinished(id);
        refused("report_finished", ExecutionReportException.class, () -> service.setRequest(id, "q".getBytes()));
        refused("report_finished", ExecutionReportException.class, () -> service.setResponse(id, 2, "a".getBytes()));
        refused("report_not_found", ExecutionReportException.class, () -> service.setRequest(-1, "q".getBytes()));
    }

    /**
     * Fails unless call throws; the exact class is compared with equals, so a subclass such as
     * ExecutionInterrupted must be named itself, and the message must equal the bundle text for
     * key.
     */
    private static void refused(String key, Class<? extends ExecutionReportException> type, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // does not throw fails the test.
            fail(key + " expected");
        } catch (ExecutionReportException e) {
            assertEquals(type, e.getClass());
            assertEquals(MESSAGES.getString(key), e.getMessage());
        }
    }
}

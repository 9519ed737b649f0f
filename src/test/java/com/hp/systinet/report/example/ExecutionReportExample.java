package com.hp.systinet.report.example;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.report.ExecutionReport;
import com.hp.systinet.report.ExecutionReportItemBase;
import com.hp.systinet.report.ExecutionReportService;
import com.hp.systinet.report.ExecutionReportWriter;
import com.hp.systinet.report.impl.ExecutionReportWriterImpl;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example: a task records its progress and items in a report and asks its client one question
 * through the report's request/response exchange.
 */
public class ExecutionReportExample {

    /**
     * Runs the example.
     * 
     * @param args not used
     * @throws Exception on failure
     */
    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                "com/hp/systinet/report/executionReportContext.xml");
        ExecutionReportService service = context.getBean(ExecutionReportService.BEAN_ID, ExecutionReportService.class);

        ExecutionReport report = new ExecutionReport();
        report.setName("import");
        // The report goes through createReport before the writer is bound to it and before its id
        // is used.
        service.createReport(report);

        // the task writes through a writer bound to its report
        ExecutionReportWriter<ExecutionReport> writer = new ExecutionReportWriterImpl<ExecutionReport>(service, report);
        // The counts add up to the total: 2 added plus 1 incremented gives 3 processed of 3.
        writer.setTotalCount(3);
        writer.create(new ExecutionReportItemBase());
        writer.createMultiple(Arrays.asList(new ExecutionReportItemBase(), new ExecutionReportItemBase()));
        writer.addProcessedCount(2);
        writer.incProcessedCount();
        writer.setProgressInfo("3 of 3 items imported");

        // the task asks, the client reads the open request and answers it, the task reads the answer
        writer.setRequest("overwrite existing?".getBytes("UTF-8"));
        // The first value of the pair identifies the open request and is passed back so
        // setResponse answers that request.
        Pair<Integer, InputStream> request = service.getCurrentRequest(report.getId());
        System.out.println("request " + request.getFirst() + ": " + IOUtils.toString(request.getSecond(), "UTF-8"));
        service.setResponse(report.getId(), request.getFirst(), "yes".getBytes("UTF-8"));
        // Reads the answer stored by setResponse above.
        System.out.println("response: " + IOUtils.toString(writer.getResponse(-1), "UTF-8"));

        // Marked finished before reading back, so the loaded report shows the final status.
        service.markFinished(report.getId());
        ExecutionReport done = service.getReport(report.getId(), ExecutionReport.class);
        System.out.println("report " + done.getId() + " '" + done.getName() + "': " + done.getStatus() + ", "
                + done.getProcessedItemsCount() + " of " + done.getTotalItemsCount() + " processed, progress: "
                + done.getProgressInfo());
        // Lists the three items created through the writer, one single and two in a batch.
        for (ExecutionReportItemBase item : service.findReportItem(done.getId(), null, null, null, ExecutionReportItemBase.class)
                .getRecords()) {
            System.out.println("item " + item.getId() + " of report " + item.getReportId());
        }
        context.close();
    }
}

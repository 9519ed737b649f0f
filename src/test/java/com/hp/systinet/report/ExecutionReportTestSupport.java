/*
 * Loads the report Spring context once per test class, hands its ExecutionReportService to
 * subclasses through a static field, and closes the context after the class's tests finish.
 * Helpers build reports through that service and convert between strings and streams.
 */
package com.hp.systinet.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the tests against the shipped Spring context and its embedded database.
 */
public abstract class ExecutionReportTestSupport {

    /**
     * Static and shared by every test in the class, so closeContext works only after loadContext
     * has set it.
     */
    private static ClassPathXmlApplicationContext context;

    protected static ExecutionReportService service;

    @BeforeClass
    public static void loadContext() {
        context = new ClassPathXmlApplicationContext("com/hp/systinet/report/executionReportContext.xml");
        service = context.getBean(ExecutionReportService.BEAN_ID, ExecutionReportService.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Needs loadContext to have run first, because createReport goes through the shared service.
     */
    protected static ExecutionReport newReport() {
        ExecutionReport report = new ExecutionReport();
        service.createReport(report);
        return report;
    }

    protected static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    protected static String text(InputStream in) throws IOException {
        // A null stream gives null instead of failing, so absent content can be compared directly.
        return in == null ? null : IOUtils.toString(in, "UTF-8");
    }
}

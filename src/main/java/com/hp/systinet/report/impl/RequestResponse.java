package com.hp.systinet.report.impl;

import com.hp.systinet.report.ExecutionStatus;

import java.io.InputStream;

/**
 * The request/response exchange of a report, kept in the report's own row. The data holds the
 * current request until it is answered, then the response.
 */
public class RequestResponse {

    private Long id;

    /**
     * Null until loaded; the public constructor sets only the two numbers.
     */
    private ExecutionStatus status;

    private Boolean stopped;

    /**
     * The last request stays open until it is answered, e.g. request 3 with response 2. While it
     * is open, setRequest refuses a new one.
     */
    private Integer requestNumber;

    private Integer responseNumber;

    private InputStream data;

    /**
     * Constructor for persistence
     */
    protected RequestResponse() {
    }

    /**
     * Constructor
     * 
     * @param requestNumber number of the last request
     * @param responseNumber number of the request last answered
     */
    public RequestResponse(Integer requestNumber, Integer responseNumber) {
        this.requestNumber = requestNumber;
        this.responseNumber = responseNumber;
    }

    /**
     * @return status of the report
     */
    public ExecutionStatus getStatus() {
        return status;
    }

    /**
     * @return whether the report is marked as stopped
     */
    public Boolean isStopped() {
        return stopped;
    }

    /**
     * @return number of the last request
     */
    public Integer getRequestNumber() {
        return requestNumber;
    }

    /**
     * @return number of the request last answered
     */
    public Integer getResponseNumber() {
        return responseNumber;
    }

    /**
     * @return request or response data
     */
    public InputStream getData() {
        return data;
    }
}

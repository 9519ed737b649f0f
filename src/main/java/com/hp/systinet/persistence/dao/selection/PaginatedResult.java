package com.hp.systinet.persistence.dao.selection;

import java.util.List;

/**
 * One page of records and the count of all records that match.
 */
public class PaginatedResult<T> {

    private final List<T> records;

    /**
     * May exceed the size of the records: they hold one page and the count covers every match,
     * e.g. 1 record with a count of 3.
     */
    private final int totalCount;

    /**
     * Constructor
     * 
     * @param records records of the page
     * @param totalCount count of all matching records
     */
    public PaginatedResult(List<T> records, int totalCount) {
        this.records = records;
        this.totalCount = totalCount;
    }

    /**
     * @return records of the page
     */
    public List<T> getRecords() {
        return records;
    }

    /**
     * @return count of all matching records
     */
    public int getTotalCount() {
        return totalCount;
    }
}

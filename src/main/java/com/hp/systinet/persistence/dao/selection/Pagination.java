package com.hp.systinet.persistence.dao.selection;

/**
 * One page of selected records.
 */
public class Pagination {

    /**
     * Not checked: both values go unchanged to the query's first and max results, so an index past
     * the end gives an empty page.
     */
    private final int firstResult;

    private final int maxResults;

    /**
     * Constructor
     * 
     * @param firstResult index of the first record of the page, from 0
     * @param maxResults most records on the page
     */
    public Pagination(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    /**
     * @return index of the first record of the page, from 0
     */
    public int getFirstResult() {
        return firstResult;
    }

    /**
     * @return most records on the page
     */
    public int getMaxResults() {
        return maxResults;
    }
}

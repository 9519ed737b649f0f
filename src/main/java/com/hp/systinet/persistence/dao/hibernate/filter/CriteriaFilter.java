package com.hp.systinet.persistence.dao.hibernate.filter;

import com.hp.systinet.persistence.dao.selection.Filter;

import org.hibernate.criterion.Criterion;

/**
 * Filter holding a Hibernate criterion.
 */
public class CriteriaFilter implements Filter {

    /**
     * Kept as given and never checked, so a null criterion is accepted here.
     */
    private final Criterion criterion;

    /**
     * Constructor
     * 
     * @param criterion the criterion
     */
    public CriteriaFilter(Criterion criterion) {
        this.criterion = criterion;
    }

    /**
     * @return the criterion
     */
    public Criterion getCriterion() {
        return criterion;
    }
}

package com.hp.systinet.persistence.dao.selection;

import com.hp.systinet.persistence.dao.hibernate.filter.CriteriaFilter;

import org.hibernate.criterion.Restrictions;

/**
 * Makes filters.
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    /**
     * @param property property name
     * @param value value
     * @return filter of records whose property equals the value
     */
    public static Filter eq(String property, Object value) {
        // The property is a mapped property name of the queried class, not a column name.
        return new CriteriaFilter(Restrictions.eq(property, value));
    }
}

package com.hp.systinet.persistence.spring.dao.hibernate;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.util.SerializationHelper;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Base of Hibernate DAOs: eviction, counting and paging over detached criteria.
 */
public class BasicHibernateDao extends HibernateDaoSupport {

    /**
     * Detaches an object, or each object of a collection, from the session.
     * 
     * @param object object or collection of objects; <code>null</code> is ignored
     * @param flush whether to flush the session first, so that changes made to the object are
     *        written to the database
     */
    protected void evict(Object object, boolean flush) {
        if (object == null) {
            return;
        }
        // Flushing first writes pending changes; an object evicted without a flush loses its
        // unwritten changes.
        if (flush) {
            getHibernateTemplate().flush();
        }
        // Only the elements are evicted, one level deep; an element that is itself a collection is
        // passed to evict as it is.
        if (object instanceof Collection) {
            for (Object o : (Collection<?>) object) {
                getHibernateTemplate().evict(o);
            }
        } else {
            getHibernateTemplate().evict(object);
        }
    }

    /**
     * @param clazz persistent class
     * @return criteria selecting objects of the class
     */
    protected DetachedCriteria createDetachedCriteria(Class<?> clazz) {
        return DetachedCriteria.forClass(clazz);
    }

    /**
     * Counts the distinct identifiers that the criteria select; its orderings are ignored, and the
     * criteria is left as it is.
     * 
     * @param criteria criteria
     * @param idProperty identifier property
     * @return count
     */
    protected int countForCriteria(DetachedCriteria criteria, String idProperty) {
        // The clone, made by serialization, takes the count projection so the caller's criteria
        // stays unchanged; every value inside the criteria must therefore be serializable.
        final DetachedCriteria count = ((DetachedCriteria) SerializationHelper.clone(criteria))
                .setProjection(Projections.countDistinct(idProperty));
        return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
            public Integer doInHibernate(Session session) {
                Criteria executable = count.getExecutableCriteria(session);
                // Orderings are dropped from the clone because they do not change a count, and an
                // ORDER BY on a column outside the count projection can be rejected by the
                // database. This relies on the executable criteria being a CriteriaImpl.
                Iterator<?> orderings = ((CriteriaImpl) executable).iterateOrderings();
                while (orderings.hasNext()) {
                    orderings.next();
                    orderings.remove();
                }
                // Read through Number, so an Integer result and a Long result both work.
                return ((Number) executable.uniqueResult()).intValue();
            }
        });
    }

    /**
     * @param criteria criteria
     * @param pagination page to select; <code>null</code> selects all
     * @param idProperty identifier property
     * @return the selected page
     */
    protected List paginationForCriteria(DetachedCriteria criteria, Pagination pagination, String idProperty) {
        if (pagination == null) {
            return getHibernateTemplate().findByCriteria(criteria);
        }
        // The first result counts from 0, e.g. Pagination(1, 1) returns only the second match.
        return getHibernateTemplate().findByCriteria(criteria, pagination.getFirstResult(), pagination.getMaxResults());
    }

    /**
     * @param criteria criteria
     * @param pagination page to select; <code>null</code> selects all
     * @param idProperty identifier property
     * @return the selected page with the count of all objects that the criteria select
     */
    @SuppressWarnings("unchecked")
    protected <T> PaginatedResult<T> paginatedResultForCriteria(DetachedCriteria criteria, Pagination pagination, String idProperty) {
        if (pagination == null) {
            // every match is in the records, so no count query is needed
            List<T> records = paginationForCriteria(criteria, null, idProperty);
            return new PaginatedResult<T>(records, records.size());
        }
        // counted first: selecting the page leaves its first and max results on the criteria
        int totalCount = countForCriteria(criteria, idProperty);
        // The count and the page come from separate queries, so rows written in between can make
        // them disagree.
        return new PaginatedResult<T>(paginationForCriteria(criteria, pagination, idProperty), totalCount);
    }
}

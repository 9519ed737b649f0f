package com.hp.systinet.persistence.dao.selection;

/**
 * Condition that selected records satisfy; made by {@link FilterFactory}.
 */
public interface Filter {
}

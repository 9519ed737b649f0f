package com.hp.systinet.persistence.dao.selection;

/**
 * Sort order of selected records by one property.
 */
public class Order {

    private final String property;

    /**
     * False sorts ascending; the property is a mapped property name, such as name or id.
     */
    private final boolean desc;

    /**
     * Constructor
     * 
     * @param property property to sort by
     * @param desc true for descending order
     */
    public Order(String property, boolean desc) {
        this.property = property;
        this.desc = desc;
    }

    /**
     * @return property to sort by
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return true for descending order
     */
    public boolean isDesc() {
        return desc;
    }
}

/*
 * Selects which single filter a reservation list applies.
 */
package model;

/**
 * What a reservation list is built for: one customer, one resource, one group, one employee, or a
 * text search.
 */
public enum ViewMode
{
    BY_USER, BY_SERVICE, BY_GROUP, BY_EMPLOYEE, BY_TEXT
}

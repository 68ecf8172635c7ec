package com.torletro.mediacloud;

/**
 * Media sort order specified in query commands.
 * This parameter typically goes with the limit feature to implement simple paging.
 *
 */
public enum SortOrder
{
    /**
     * Ascending order
     */
    ASC,
    /**
     * Descending order
     */
    DESC;
}

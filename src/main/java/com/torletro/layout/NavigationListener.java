/*
 * Declares navigation callbacks: moving to three content sources, searching with given criteria,
 * refreshing, and cancelling search mode, which reports a boolean.
 */
package com.torletro.layout;

import com.torletro.spark.browse.SearchCriteria;

public interface NavigationListener
{
    void gotoLocalDevice();
    
    void gotoHomeMedia();
    
    void gotoCLCloud();
    
    void doSearch(final SearchCriteria searchCriteria);
    
    void doRefresh();
    
    boolean cancelSearchMode();
}

/*
 * Declares one callback, onBrowseTerminated, which receives a single string.
 */
package com.torletro.spark.browse2;

public interface BrowseListener {
    void onBrowseTerminated(String s);
}

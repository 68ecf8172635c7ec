package com.torletro.network2;

/**
 * The interface which is used to be notified while new badge added.
 */
public interface BadgeListener {

    /**
     * Invokes while new badge added.
     */
    void onNewBadgeAdded();
}

/*
 * Optional backend callback; CLMediaExtractor forwards status changes only to backends that
 * implement it.
 */
package com.torletro.media;

interface CLMediaExtractor$OnStatusChangedListener {
    void onStatusChanged(int newStatus);
}

package com.torletro.network2;

/**
 * Callback type that AsyncTaskRunner reports to.
 */
public interface ResultCallback2 extends TaskCallback {
}

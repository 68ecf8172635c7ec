package com.torletro.network2;

import com.torletro.callback.ResultCallback;

/**
 * Callback type that AsyncTaskRunner and the cloud requests report to.
 */
public abstract class ResultCallback2<R, E> extends ResultCallback<R, E> {
}

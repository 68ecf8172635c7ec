package com.torletro.network2;

import com.torletro.callback.ResultCallback;

/**
 * Callback type that AsyncTaskRunner reports to.
 */
public abstract class ResultCallback2<R, E> extends ResultCallback<R, E> {
}

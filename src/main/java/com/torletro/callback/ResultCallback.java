package com.torletro.callback;

/**
 * Receives the outcome of an asynchronous request: a result or an error, and progress on the way.
 * Callers report through succeed/fail and their other names; a listener overrides one hook of each
 * kind. The hooks of one kind are chained (onComplete, then onSuccess, then onResult; onError, then
 * onFailure), so whichever of them a listener overrides receives what the caller reports.
 * Everything runs on the caller's thread.
 *
 * @param <R> result type
 * @param <E> error type
 */
public abstract class ResultCallback<R, E> {

    // -- hooks --

    public void onStart() {
    }

    /**
     * An override that skips super ends the chain here, so onSuccess and onResult are not reached.
     */
    public void onComplete(R result) {
        onSuccess(result);
    }

    public void onSuccess(R result) {
        onResult(result);
    }

    public void onResult(R result) {
    }

    /**
     * Likewise, an override that skips super keeps onFailure from being called.
     */
    public void onError(E error) {
        onFailure(error);
    }

    public void onFailure(E error) {
    }

    public void onProgress(Object progress) {
    }

    public void onCancelled(Object result) {
    }

    // -- reporting --

    public void succeed(R result) {
        // succeed, complete, notifySuccess and notifyComplete all enter the chain at onComplete.
        onComplete(result);
    }

    public void complete(R result) {
        onComplete(result);
    }

    public void notifySuccess(R result) {
        onComplete(result);
    }

    public void notifyComplete(R result) {
        onComplete(result);
    }

    /** Reports the error when one is given, else the result. */
    public void onComplete(R result, E error) {
        // An error wins even when a result is also given; a null error with a null result reports
        // success with null.
        if (error != null)
            onError(error);
        else
            onComplete(result);
    }

    public void fail(E error) {
        onError(error);
    }

    public void notifyError(E error) {
        onError(error);
    }

    public void postError(E error) {
        onError(error);
    }

    public void onException(E error) {
        onError(error);
    }

    public void notifyProgress(Object progress) {
        onProgress(progress);
    }

    public void reportProgress(Object progress) {
        onProgress(progress);
    }
}

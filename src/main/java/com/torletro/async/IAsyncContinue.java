package com.torletro.async;

import com.torletro.network2.ResultCallback2;

/**
 * Continues a waiting flow with the result or error of an asynchronous step.
 */
public abstract class IAsyncContinue extends ResultCallback2<Object, Object> {
}

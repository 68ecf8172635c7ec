package com.torletro.callback;

import com.torletro.network2.ResultCallback2;

/**
 * Receives the progress and outcome of a cloud file transfer.
 */
public abstract class CloudFileListener extends ResultCallback2<Object, Object> {
}

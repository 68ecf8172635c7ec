package com.torletro.i.api;

import com.torletro.network2.TaskCallback;

/** Interface that must be implemented by callbacks of status tasks. */
public interface StatusCallback extends TaskCallback {
}

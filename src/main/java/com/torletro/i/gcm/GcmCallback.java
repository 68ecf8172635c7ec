/*
 * Callback type for GCM registration results, adding nothing to TaskCallback.
 */
package com.torletro.i.gcm;

import com.torletro.network2.TaskCallback;

public interface GcmCallback extends TaskCallback {
}

// Stand-in for Play services' common.api.PendingResult: a Result to come, handed to a callback on
// the main thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult {
    void setResultCallback(ResultCallback callback, long time, TimeUnit unit);
}

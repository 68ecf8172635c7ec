// Stand-in for Play services' common.api.ResultCallback: receives a Result.
package com.google.android.gms.common.api;

public interface ResultCallback {
    void onResult(Result result);
}

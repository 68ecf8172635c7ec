package com.torletro.bridge;

import android.app.Activity;

/**
 * The host page's side of the native bridges: native code reaches the activity through it and calls
 * functions of the page's script back with their string arguments.
 */
public interface JsBridge {
    /**
     * The activity the host page lives in. The three call methods below differ only in when the
     * call runs and where it goes among posted calls.
     */
    Activity getActivity();

    /** Calls the named script function now when on the host's thread, else posts the call. */
    void CallJSFunction(String function, String[] parameters);

    /** Posts the call behind the calls posted before it. */
    void AddJSFunction(String function, String[] parameters);

    /** Posts the call in front of the calls posted before it. */
    void InsertJSFunction(String function, String[] parameters);
}

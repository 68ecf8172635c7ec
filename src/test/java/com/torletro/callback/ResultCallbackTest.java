/*
 * Checks that IAsyncContinue, CloudFileListener and ResultCallback2 route each of their reporting
 * methods to the hook a listener overrides, by logging every hook call into one list in call order
 * and comparing the whole list with one expected string.
 */
package com.torletro.callback;

import static org.junit.Assert.assertEquals;

import com.torletro.async.IAsyncContinue;
import com.torletro.network2.ResultCallback2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ResultCallbackTest {

    /** Each reporting name reaches whichever hook of its kind a listener overrides. */
    @Test
    public void reportsReachTheOverriddenHook() {
        final List<String> seen = new ArrayList<String>();
        IAsyncContinue waiter = new IAsyncContinue() {
            @Override
            public void onResult(Object result) { seen.add("result:" + result); }
        };
        CloudFileListener listener = new CloudFileListener() {
            @Override
            public void onFailure(Object error) { seen.add("failure:" + error); }
        };
        ResultCallback2<String, String> signIn = new ResultCallback2<String, String>() {
            @Override
            public void onComplete(String result) { seen.add("complete:" + result); }
            @Override
            public void onError(String error) { seen.add("error:" + error); }
        };

        waiter.notifySuccess("a");
        // The two-argument onComplete with a null second argument still reaches onResult with the
        // first argument, as "result:b" shows.
        waiter.onComplete("b", null);
        listener.fail("c");
        listener.notifyError("d");
        signIn.succeed("e");
        // Given both a result and an error, only the error hook runs: the expected list has
        // "error:g" and no "complete:f".
        signIn.onComplete("f", "g");
        signIn.onException("h");

        assertEquals("[result:a, result:b, failure:c, failure:d, complete:e, error:g, error:h]",
                seen.toString());
    }
}

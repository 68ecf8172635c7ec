/*
 * Lets page script bind bridges to random numeric ids and post data to them. The id-to-bridge map
 * and its lock are static, so all instances share one registry, and a write naming any bound id
 * reaches that bridge. Writes are queued on this instance's single worker thread, so they run one
 * at a time in call order.
 */
package com.torletro.wonton;

import android.webkit.JavascriptInterface;

import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PipeManager implements Releasable {
    protected static final HashMap listeners = new HashMap();
    protected static final Object lock = new Object();
    protected static final Random random = new Random(new Date().getTime());
    protected String notifyCallback = null;
    private int bindId = -1;
    protected JsBridge jsBridge;
    private ExecutorService executor;

    public PipeManager(JsBridge bridge) {
        jsBridge = bridge;
        executor = Executors.newSingleThreadExecutor();
    }


    @Override
    public final void release() {
        executor.shutdownNow();
        jsBridge = null;
        // Only the id from the latest bind call is removed; if bind was never called the id is -1
        // and nothing matches.
        unbind(String.valueOf(this.bindId));
    }

    @JavascriptInterface
    public final String bind() {
        synchronized (lock) {
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE minus 1, and the draw repeats until
            // the id is free, all under the lock, so two binds cannot take the same id.
            do {
                bindId = random.nextInt(Integer.MAX_VALUE);
            } while (listeners.containsKey(bindId));

            listeners.put(bindId, jsBridge);
            return String.valueOf(bindId);
        }
    }

    @JavascriptInterface
    public static void unbind(String id) {
        synchronized (lock) {
            // Keys are boxed Integers, so the string is parsed back to an int; a non-numeric id
            // throws NumberFormatException.
            int i = Integer.parseInt(id);
            listeners.remove(i);
        }
    }

    @JavascriptInterface
    public final void setOnNitifyCallback(String name) {
        notifyCallback = name;
    }

    @JavascriptInterface
    public final void write(String id, String data) {
        executor.execute(new PipeWriteTask(this, id, data));
    }
}

/*
 * Runs one queued write: it looks up the bridge bound to the id and, if one is found and the owner
 * has a callback name, calls that script function with the id and the data.
 */
package com.torletro.wonton;

import com.torletro.bridge.JsBridge;

final class PipeWriteTask implements Runnable {
    final PipeManager owner;
    final String id;
    final String data;

    PipeWriteTask(PipeManager manager, String strId, String strData) {
        owner = manager;
        id = strId;
        data = strData;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("PipeManager: " + id);
        // Parsing normalizes the id, so "007" finds key 7 and the callback receives "7".
        int intId = Integer.parseInt(id);
        JsBridge jb;
        synchronized (PipeManager.lock) {
            jb = (JsBridge) PipeManager.listeners.get(intId);
        }

        if (jb != null && owner.notifyCallback != null) {
            jb.CallJSFunction(owner.notifyCallback, new String[] { String.valueOf(intId), data });
        }
        Thread.currentThread().setName("PipeManager: Idle");
    }
}

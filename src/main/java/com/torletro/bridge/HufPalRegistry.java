/*
 * Keeps one shared registry of bridge hosts: a list without repeats and the host marked current,
 * with every method holding a lock while it reads or changes them.
 */
package com.torletro.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live hosts of a debuggable build and which one is in front.
 */
public final class HufPalRegistry {
    private static HufPalRegistry instance;

    private final List<JsBridge> hosts = new ArrayList<JsBridge>();
    private JsBridge currentHost;

    private HufPalRegistry() {
    }

    /**
     * The context is not used; the first call creates the instance and later calls return it.
     */
    public static synchronized HufPalRegistry getInstance(Context context) {
        if (instance == null)
            instance = new HufPalRegistry();
        return instance;
    }

    public synchronized void addHost(JsBridge host) {
        if (!hosts.contains(host))
            hosts.add(host);
    }

    public synchronized void setCurrentHost(JsBridge host) {
        currentHost = host;
    }

    public synchronized void removeHost(JsBridge host) {
        // Removing the current host also clears currentHost.
        hosts.remove(host);
        if (currentHost == host)
            currentHost = null;
    }
}

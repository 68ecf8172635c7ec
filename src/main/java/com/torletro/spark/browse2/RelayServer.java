/*
 * Process-wide singleton that listens for TCP on all interfaces and starts a RelayHandler thread
 * for each accepted connection, tracking the handlers in a synchronized set. start calls stop
 * first, binds to port (0 lets the system pick a free port) and records the bound port. stop
 * interrupts the listener thread and closes the server socket, which ends the blocked accept.
 * disconnectAll interrupts every handler and clears the error listener; setErrorListener calls it
 * before installing a new listener.
 */
package com.torletro.spark.browse2;

import android.util.Log;

import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RelayServer
{
    static final String TAG = RelayServer.class.getSimpleName();
    private static RelayServer INSTANCE = new RelayServer();
    /**
     * Holds 0 until start binds, then the actual port, for example 40123. stop resets it to 0, so
     * a restart picks a new free port.
     */
    public int port = 0;
    ServerSocket serverSocket = null;
    private Thread listenerThread = null;
    RelayErrorListener listener = null;
    Set handlers = Collections.synchronizedSet(new HashSet());
    FileWriter logWriter = null;
    private RelayServer()
    {
    }

    public static RelayServer getInstance()
    {
        return INSTANCE;
    }

    public final synchronized void start() {
        try {
            stop();

            InetAddress inetAddress = InetAddress.getByName("0.0.0.0");
            // A backlog of 0 makes ServerSocket use its implementation default.
            serverSocket = new ServerSocket(port, 0, inetAddress);
            port = serverSocket.getLocalPort();
            Log.v(TAG, "Bind to port: " + port);
            listenerThread = new Thread(TAG + " Listener # " + port) {
                private boolean running;

                {
                    running = true;
                }

                public final void run() {
                    try {
                        Socket socket;
                        while (running) {
                            socket = serverSocket.accept();
                            Log.v(TAG, "accept socket from " + socket.getRemoteSocketAddress().toString());
                            Thread thread = new RelayHandler(RelayServer.this, socket);
                            thread.start();
                            handlers.add(thread);
                        }
                    } catch (Exception e) {
                        // Closing the server socket makes the blocked accept throw with the
                        // message "Socket closed", and that case is logged as a normal shutdown.
                        if ("Socket closed".equals(e.getMessage()))
                            Log.w(TAG, "TCP relay socket has been closed.");
                        else
                            Log.e(TAG, "Failed to accept TCP socket request.", e);
                    }
                }

                public final void interrupt() {
                    running = false;
                    super.interrupt();
                }
            };
            listenerThread.start();
            return;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to start relay service.", e);
            stop();
            return;
        }
    }

    public final synchronized void setErrorListener(RelayErrorListener relayerrorlistener)
    {
        disconnectAll();
        listener = relayerrorlistener;
    }

    public final synchronized void disconnectAll() {
        Thread thread;
        // Interrupting each handler clears its running flag; the handlers remove themselves from
        // the set when they finish.
        for (Iterator iterator = handlers.iterator(); iterator.hasNext(); thread.interrupt())
            thread = (Thread)iterator.next();

        listener = null;
    }

    public final synchronized void stop() {
        if (listenerThread != null) {
            listenerThread.interrupt();
            listenerThread = null;
        }
        if (serverSocket != null)
            try {
                // port and serverSocket are reset only if close succeeds.
                serverSocket.close();
                serverSocket = null;
                port = 0;
            } catch (Exception exception) {
                Log.e(TAG, "Failed to close relay service.", exception);
            }
    }
}

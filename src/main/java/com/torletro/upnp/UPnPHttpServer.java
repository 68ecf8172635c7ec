/*
 * Owns the server socket that receives UPnP event notifications and the thread running
 * HttpServerLoop on it. The class is a TimerTask so UPnPDiscovery can schedule it as a delayed
 * retry, whose run only calls startHttpServer. Each SocketHandler reads the precomputed response
 * bytes and xmlParser, and callbackEnabled decides whether parsed events reach the JS side.
 */
package com.torletro.upnp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;

import com.torletro.util2.Log2;
import com.torletro.util2.NetworkUtil;
import com.torletro.bridge.JsBridge;

final class UPnPHttpServer extends TimerTask
{
    JsBridge jsBridge;
    // Variables for http server
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    byte[] httpResponseBytes;
    UPnPHttpRequest xmlParser = null;
    boolean callbackEnabled = false;
    private HttpServerLoop listener = null;
    private Thread serverThread = null;

    public UPnPHttpServer(JsBridge bridge)
    {
        jsBridge = bridge;
        xmlParser = new UPnPHttpRequest(jsBridge);
        try
        {
            // An empty HTTP/1.0 200 reply, encoded once and written after every NOTIFY.
            httpResponseBytes = "HTTP/1.0 200 OK\r\nContent-length: 0\r\n\r\n".getBytes("ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public void enableCallback(boolean enable)
    {
        callbackEnabled = enable;
    }

    public boolean startHttpServer()
    {
        try
        {
            // Count available network interfaces
            int count = NetworkUtil.getInterfaceCount();
            // Check any available network interface
            if(count == 0)
            {
                Log2.debug("UPnPHttpServer", "[startHttpServer] No available network interface!");
                return false;
            }

            String localAddr = NetworkUtil.getLocalAddress();
            InetAddress absoluteAddr = InetAddress.getByName(localAddr);
            // Port 0 picks any free port and backlog 0 uses the default; the socket is bound only
            // to the local address.
            serverSocket = new ServerSocket(0, 0, absoluteAddr);
            InetAddress Address = serverSocket.getInetAddress();
            int localPort = serverSocket.getLocalPort();
            String ip = Address.getHostAddress();
            String port = Integer.toString(localPort);

            String [] strings = new String[2];
            strings[0] = ip;
            strings[1] = port;
            jsBridge.InsertJSFunction("hufUPnPDMC.pal._httpServerCallback", strings);
        }
        catch (IOException e)
        {
            Log2.debug("UPnPHttpServer", "[startHttpServer] exception: " + e.getMessage());
            return false;
        }

        listener = new HttpServerLoop(this);
        // A server thread is started only when none exists; stopHttpServer clears it so a later
        // start creates one.
        if (serverThread == null)
        {
            serverThread = new Thread(listener);
            serverThread.setName("HufHttpServer Thread");
            listener.isStop = false;
            serverThread.start();
        }
        return true;
    }

    public void stopHttpServer() throws IOException
    {
        // The stop flag is set before the socket is closed, so the accept failure that the close
        // causes ends the loop quietly.
        if (listener != null)
            listener.isStop = true;
        if (serverSocket != null)
        {
            serverSocket.close();
            serverSocket = null;
        }
        if (serverThread != null)
        {
            serverThread.interrupt();
            serverThread = null;
        }
    }

    public void run()
    {
        startHttpServer();
    }
}

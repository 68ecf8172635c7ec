/*
 * Runs the media server's HTTP listener on a system-chosen port of the local address, with one
 * accept thread that hands each connection to its own short-lived thread. Each request is routed
 * by method and path: GET and HEAD go to media streaming or description XML, POST goes to a
 * service's control action, and SUBSCRIBE or UNSUBSCRIBE manage event subscriptions. start() must
 * succeed before getPort() returns a port, and stopHttpServer() closes the socket, which ends the
 * accept loop before joining it.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.gena.SubscribeRequest;
import com.torletro.dms.spark.gena.SubscribeResponse;
import com.torletro.dms.spark.gena.SubscriptionState;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.http.SocketConnection;
import com.torletro.dms.spark.upnp.UpnpUtil;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * The media server's HTTP server: it serves the descriptions, the control and event URLs of the
 * two services, and the media files of the content directory.
 */
final class HttpServerWrapper implements Runnable
{
    /** The DMS status, kept in step by UpnpMediaServerManager; descriptions, control and events are served only while it is "Started". */
    String status = "Stopped";
    private final MediaServerManager core;
    /**
     * Null until start succeeds; closing it is what ends the accept loop in run.
     */
    private ServerSocket serverSocket = null;
    private Thread thread = null;
    private String host = "";

    HttpServerWrapper(MediaServerManager core)
    {
        this.core = core;
    }

    /** 1 when the server listens, 0 without a network interface, -1 when it cannot be opened. */
    int start()
    {
        // With no network interface there is no address to bind, so start returns 0 and leaves the
        // socket and thread untouched.
        if (NetworkUtils.getInterfaceCount() == 0)
            return 0;
        try
        {
            this.host = NetworkUtils.getLocalAddress();
            // Port 0 lets the system pick a free port, and binding to this one address means the
            // server listens on that interface only.
            this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName(this.host));
            this.thread = new Thread(this, "DMS HTTPServer/" + this.host + ":" + getPort());
            this.thread.start();
            return 1;
        }
        catch (IOException e)
        {
            Logger.info("UPnPHttpServer", "[start] exception: " + e.getMessage());
            // A host name that cannot be resolved also ends here, since UnknownHostException is an
            // IOException.
            return -1;
        }
    }

    boolean isOpen()
    {
        // True only between a successful start and the close of the socket.
        return this.serverSocket != null && !this.serverSocket.isClosed();
    }

    String getHost()
    {
        return this.host;
    }

    String getPort()
    {
        return this.serverSocket == null ? "" : Integer.toString(this.serverSocket.getLocalPort());
    }

    void stopHttpServer() throws IOException
    {
        // Closing makes the blocked accept() throw, so run returns and the join below can finish.
        if (this.serverSocket != null)
            this.serverSocket.close();
        if (this.thread != null)
        {
            try
            {
                // Only the accept thread is awaited; client threads already started keep running
                // until their requests end.
                this.thread.join();
            }
            catch (InterruptedException e)
            {
            }
            // Cleared so a later start creates a fresh thread and a second stop does not join
            // again.
            this.thread = null;
        }
    }

    @Override
    public void run()
    {
        while (isOpen())
        {
            final Socket socket;
            try
            {
                socket = this.serverSocket.accept();
            }
            catch (IOException e)
            {
                // accept fails once stopHttpServer closes the socket, which ends this thread.
                return;
            }
            // One thread per connection, so a long media stream does not hold up accepting other
            // clients.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SocketConnection connection = new SocketConnection(socket);
                        // Null at end of stream or for a malformed request line or Content-Length;
                        // such connections are closed without a reply.
                        HttpRequest request = HttpRequest.read(connection);
                        if (request == null)
                            connection.close();
                        else
                            httpRequestReceived(request);
                    }
                    catch (Exception e)
                    {
                        // Any failure while reading or handling is logged and the raw socket
                        // closed, so the client is not left waiting.
                        Logger.logException("UPnPHttpServer", e);
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e1)
                        {
                        }
                    }
                }
            }, "DMS HTTP client").start();
        }
    }

    /**
     * Compares the path against control URLs when control is true and against event subscription
     * URLs otherwise; null when neither service matches.
     */
    private static UPnPService serviceFor(String path, boolean control)
    {
        if (path.equals(control ? ContentDirectoryService.controlURL : ContentDirectoryService.eventSubURL))
            return MediaServerManager.contentDirectory;
        if (path.equals(control ? ConnectionManagerService.controlURL : ConnectionManagerService.eventSubURL))
            return MediaServerManager.connectionManager;
        return null;
    }

    void httpRequestReceived(HttpRequest request)
    {
        String path = request.getRequestPath();
        // One leading slash is removed so the path matches the URL constants and resource names,
        // e.g. "/a/b" becomes "a/b".
        path = path.startsWith("/") ? path.substring(1) : path;
        ContentDirectoryService contentDirectory = MediaServerManager.contentDirectory;
        if (request.method.equals("GET") || request.method.equals("HEAD"))
        {
            // Media requests are checked first and are served whatever the status is.
            if (contentDirectory != null && contentDirectory.isContentDirectoryURI(path))
            {
                String uri = request.getUri();
                // The full URI, query included, is passed with its leading slash removed.
                contentDirectory.streamingMediaContent(request, uri.startsWith("/") ? uri.substring(1) : uri);
                return;
            }
            byte[] content = new byte[0];
            // An empty path gives the main description, any other path a named resource; a path
            // containing ".." always ends in 404.
            if ("Started".equals(this.status) && path.indexOf("..") < 0)
                content = path.length() == 0 ? MediaServerManager.readDescription() : MediaServerManager.readDescriptionResource(path);
            // Empty when the server is not started, the path was rejected, or reading gave
            // nothing.
            if (content.length == 0)
            {
                request.sendStatus(404);
                return;
            }
            HttpResponse2 response = new HttpResponse2();
            response.setContentType("text/xml; charset=\"utf-8\"");
            response.setContent(content, true);
            request.post(response);
            return;
        }
        // POST selects a control URL, every other method an event URL.
        UPnPService service = "Started".equals(this.status) ? serviceFor(path, request.method.equals("POST")) : null;
        if (service == null)
        {
            // Unknown path or server not started: 404 for POST and for methods ending in
            // SUBSCRIBE, 400 otherwise, e.g. PUT gets 400.
            request.sendStatus(request.method.equals("POST") || request.method.endsWith("SUBSCRIBE") ? 404 : 400);
            return;
        }
        if (request.method.equals("POST"))
        {
            service.executeAction(new ActionRequest(request));
            return;
        }
        if (!request.method.equals("SUBSCRIBE") && !request.method.equals("UNSUBSCRIBE"))
        {
            request.sendStatus(400);
            return;
        }
        SubscribeRequest subscribeRequest = new SubscribeRequest(request);
        SubscribeResponse response = new SubscribeResponse();
        response.statusCode = 200;
        if (subscribeRequest.hasSid())
        {
            // Renewal or cancellation of a known subscription.
            String sid = subscribeRequest.getSid();
            SubscriptionState subscriber = service.getSubscriber(sid);
            // A SID whose subscription is unknown, or a SID sent together with a CALLBACK, is
            // refused as a failed precondition.
            if (subscriber == null || subscribeRequest.hasCallback())
            {
                MediaServerManager.sendPreconditionFailed(subscribeRequest);
                return;
            }
            if (request.method.equals("UNSUBSCRIBE"))
            {
                service.removeSubscriber(subscriber);
            }
            else
            {
                // The renewal takes the timeout asked for in this request, and the response
                // repeats the SID and that timeout.
                subscriber.timeoutSeconds = subscribeRequest.getTimeout();
                subscriber.renew();
                response.setSid(sid);
                response.setTimeout(subscriber.timeoutSeconds);
            }
            // An UNSUBSCRIBE gets 200 with no SID or timeout.
            subscribeRequest.post(response);
            return;
        }
        URL callback = null;
        try
        {
            // Any exception while building the URL leaves callback null, which is refused below.
            callback = new URL(subscribeRequest.getCallback());
        }
        catch (Exception e)
        {
        }
        // A new subscription needs SUBSCRIBE, a callback that parses as a URL and an NT header of
        // exactly "upnp:event".
        if (request.method.equals("UNSUBSCRIBE") || callback == null || !"upnp:event".equals(subscribeRequest.getHeaderValue("NT")))
        {
            MediaServerManager.sendPreconditionFailed(subscribeRequest);
            return;
        }
        SubscriptionState subscriber = new SubscriptionState();
        subscriber.sid = UpnpUtil.createUuid();
        subscriber.callbackUrl = callback.toString();
        subscriber.deliveryHost = callback.getHost();
        subscriber.deliveryPort = callback.getPort() == -1 ? 80 : callback.getPort();
        subscriber.path = callback.getFile().length() == 0 ? "/" : callback.getFile();
        subscriber.timeoutSeconds = subscribeRequest.getTimeout();
        service.addSubscriber(subscriber);
        response.setSid(subscriber.sid);
        response.setTimeout(subscriber.timeoutSeconds);
        // The response with the new SID is sent before the initial event, so the subscriber knows
        // the SID when the first notification arrives.
        subscribeRequest.post(response);
        // The initial event carries every evented variable.
        service.notifyAllStateVariables(subscriber);
    }
}

package com.torletro.dms.access;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.http.SocketConnection;
import com.torletro.dms.spark.util.Logger;

/**
 * Sends one prepared response on the request's socket. The task removes itself from
 * owner.clientThreads whether or not sending succeeds.
 */
final class HttpStreamingTask implements Runnable {
    final ContentDirectoryService owner;

    /**
     * The HTTP response doesn't occur until an HTTP request is received because of the protocol design.
     * If the player connects a response stream, then the send function of the Ccontent Directory should handle it.
     * Therefore, the request will be passed and the response will be sent on it.
     */
    private HttpRequest  request;
    private HttpResponse2 response;

    /**
     * Record the request path and the remote address and port of the request.
     */
    private String requestPath;
    private String remoteHost;
    private int remotePort;

    /**
     * Construct a new HttpStreamingTask.
     *
     * @param httpRequest  Pass an HTTP request from an UPnP device.
     * @param httpResponse Pass an HTTP response that is going to be response to an UPnP device.
     */
    public HttpStreamingTask(final ContentDirectoryService serve, final HttpRequest httpRequest, final HttpResponse2 httpResponse) {
        owner = serve;
        requestPath = "";
        remoteHost = "";
        remotePort = 0;
        request = httpRequest;
        response = httpResponse;
        // Address, port and path are copied up front so logging and isSameRequest do not depend on
        // the request later.
        remoteHost = request.getRemoteAddress();
        remotePort = request.getRemotePort();
        requestPath = request.getRequestPath();
    }

    /**
     * Send the response for the request.
     */
    @Override
    public final void run() {
        Logger.debug("ContentDirectory", "[HttpStreamingTask][processRequest] start. "
                                             + "(" + this.remoteHost + ":" + this.remotePort + ", " + this.requestPath + ")");
        // Check this streaming task is still working.
        SocketConnection socket = request.connection;
        if (!socket.isOpen()) {
            Logger.debug("ContentDirectory",
                     "[HttpStreamingTask] Socket has closed! (" + this.remoteHost + ":" + this.remotePort + ", " + this.requestPath + ")");
            // Remove itself from the client thread list.
            synchronized (owner.clientThreads) {
                owner.clientThreads.remove(this);
            }
        } else {
            boolean httpResponseSuccess = this.request.post(response);
            if (!httpResponseSuccess) {
                Logger.debug("ContentDirectory",
                         "[HttpStreamingTask] Send response error! (" + this.remoteHost + ":" + this.remotePort + ", " + this.requestPath + ")");
            }

            // Remove itself from the client thread list.
            synchronized (owner.clientThreads) {
                owner.clientThreads.remove(this);
            }
            // This might be changed after sending the response.
            if (socket.isOpen()) {
                ContentDirectoryService.setKeepAlive(request, false);
            }
        }
    }

    /**
     * Check the same "request" information or not.
     *
     * @param httpRequest HTTP request compared from the owner.
     * @return True, if this request is the same as httpRequest,
     *         False, if this request is different than httpRequest.
     */
    public final boolean isSameRequest(final HttpRequest httpRequest) {
        // Compares only the remote address and path, not the port, so two connections from one
        // host to the same path count as the same request.
        return httpRequest.getRemoteAddress().equals(this.remoteHost) && httpRequest.getRequestPath().equals(this.requestPath);
    }
}

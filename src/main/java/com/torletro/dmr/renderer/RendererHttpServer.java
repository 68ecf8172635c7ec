/*
 * Serves the media renderer over HTTP. It opens a server on the host address, registers itself as
 * the request listener and runs the server loop on its own thread. GET and HEAD requests receive
 * description XML from DmrEngine. POST requests with a SOAPACTION header are routed by path to one
 * of three RendererService instances. SUBSCRIBE and UNSUBSCRIBE requests create, renew or remove
 * event subscriptions on those services. The engine is kept in a static field set by the
 * constructor: while it is null, GET and HEAD get 400, and POST and SUBSCRIBE requests return
 * without any reply.
 */
package com.torletro.dmr.renderer;

import com.torletro.dmr.spark.http.HttpMessage;
import com.torletro.dmr.spark.http.HttpRequestListener;
import com.torletro.dmr.spark.http.HttpResponse2;
import com.torletro.dmr.spark.http.HttpServer;
import com.torletro.dmr.spark.response.StatusResponse;
import com.torletro.dmr.spark.upnp.SidFactory;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.event.Subscription;
import com.torletro.dmr.spark.upnp.event.SubscribeRequest;
import com.torletro.dmr.spark.upnp.event.SubscribeResponse;
import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.NetworkUtil;
import com.torletro.bridge.JsBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

final class RendererHttpServer implements HttpRequestListener {
	/**
	 * Static, so every instance uses the engine passed to the most recent constructor call.
	 */
	static DmrEngine controller = null;

	private JsBridge host = null;
	HttpServer server;

	/**
	 * Return codes of startHttpServer: statusOk when the server thread started, statusIdle when no
	 * network interface exists, statusUnset when opening failed.
	 */
	public final int statusOk;
	public final int statusUnset;
	public final int statusIdle;

	public RendererHttpServer(JsBridge host, DmrEngine controller) {
		server = new HttpServer();
		statusOk = 1;
		statusUnset = -1;
		statusIdle = 0;
		this.host = host;
		RendererHttpServer.controller = controller;
	}

	public final int startHttpServer() {
		int result = 0;
		try {
			// With no network interface there is nothing to bind to, so no socket is opened.
			if (NetworkUtil.getInterfaceCount() == 0) {
				DmrLogger.log("UPnPHttpServer", "[startHttpServer] No available network interface!");
				result = statusIdle;
				return result;
			}
			String hostAddress = NetworkUtil.getHostAddress();
			server.open(hostAddress);
			// The listener is registered before the thread starts, so the first accepted request
			// already finds it.
			server.listeners.add(this);
			// The thread name includes the socket's bound address, so this step needs open to have
			// succeeded.
			StringBuffer threadName = new StringBuffer("Cyber.HTTPServer/").append(server.serverSocket.getLocalSocketAddress());
			server.thread = new Thread(server, threadName.toString());
			server.thread.start();
			result = statusOk;
		} catch (Exception e) {
			DmrLogger.log("UPnPHttpServer", "[startHttpServer] exception: " + e.getMessage());
			result = statusUnset;
		}
		return result;
	}

	/** Closes the server socket, which ends the accept threads. */
	public final void stopHttpServer() throws IOException {
		server.listeners.remove(this);
		server.close();
	}

	public final String getHostAddress() {
		// Returns an empty string when the server has no bind address, as before a successful
		// start.
		return server.bindAddress == null ? "" : server.bindAddress.getHostAddress().toString();
	}

	public final String getPort() {
		return Integer.toString(server.port);
	}

	/**
	 * Tells whether a request URI holds a ".." segment, so a file request cannot climb out of the
	 * description directory. It checks both the raw and the percent-decoded form and splits on
	 * forward or back slashes. A URI whose decoding throws, such as one with a malformed % escape,
	 * counts as having one. For example, "/a/%2e%2e/b" decodes to "/a/../b" and returns true,
	 * while "/a..b/c" returns false.
	 */
	private static boolean hasParentSegment(String uri) {
		String decoded;
		try {
			decoded = URLDecoder.decode(uri, "UTF-8");
		} catch (IllegalArgumentException e) {
			return true;
		} catch (UnsupportedEncodingException e) {
			return true;
		}
		for (String path : new String[] { uri, decoded }) {
			for (String segment : path.split("[/\\\\]")) {
				if (segment.equals("..")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void httpRequestReceived(HttpMessage httpRequest) {
		if (httpRequest.isMethod("GET") || httpRequest.isHeadRequest()) {
			String req = httpRequest.getUri();
			DmrLogger.log("UPnPHttpServer", "[httpGetRequestRecieved] uri = " + req);
			// getUri may be null for a malformed request line, which is answered with 400.
			if (req == null) {
				httpRequest.sendStatus(400);
				return;
			}
			// Empty content means nothing was found. It remains when no engine is set or the path
			// has a ".." segment, and is answered with 400.
			byte[] content = new byte[0];
			if (controller != null) {
				// The root path gets the device description; any other path reaches
				// loadDescriptionFile only after the parent-segment check.
				if (DmrEngine.isRootPath(req)) {
					content = DmrEngine.loadDescription();
				} else if (!hasParentSegment(req)) {
					content = DmrEngine.loadDescriptionFile(req);
				}
			}
			if (content.length == 0) {
				httpRequest.sendStatus(400);
				return;
			}
			HttpResponse2 httpResponse = new HttpResponse2();
			httpResponse.setContentType("text/xml; charset=\"utf-8\"");
			httpResponse.statusCode = 200;
			httpResponse.setContent(content, true);
			boolean result = httpRequest.sendResponse(httpResponse);
			if (!result) {
				DmrLogger.log("UPnPHttpServer", "[httpGetRequestRecieved] Send response error!");
			}
			return;
		} else if (httpRequest.isMethod("POST")) {
			if (httpRequest.hasHeader("SOAPACTION")) {
				if (controller != null) {
					String req = httpRequest.getUri();
					// Drops the leading slash, so "/MediaRenderer_AVTransport/control" becomes
					// "MediaRenderer_AVTransport/control" for the comparisons below.
					req = req.substring(1, req.length());
					RendererService service = null;
					if (req.equals("MediaRenderer_AVTransport/control")) {
						service = DmrEngine.avTransportService;
					} else if (req.equals("MediaRenderer_ConnectionManager/control")) {
						service = DmrEngine.connectionManagerService;
					} else if (req.equals("MediaRenderer_RenderingControl/control")) {
						service = DmrEngine.renderingControlService;
					}
					// A control path naming none of the three services is answered with 400.
					if (service == null) {
						HttpResponse2 response = new StatusResponse();
						response.statusCode = 400;
						httpRequest.sendResponse(response);
						return;
					}
					ActionRequest action = new ActionRequest(httpRequest);
					// The service builds and posts the SOAP reply itself, so nothing more is sent
					// here.
					service.executeAction(action);
				}
				// Without an engine, a SOAP POST returns here with no reply sent.
				return;
			} else {
				httpRequest.sendStatus(400);
				return;
			}
		} else if (httpRequest.isMethod("SUBSCRIBE") || httpRequest.isUnsubscribeRequest()) {
			SubscribeRequest subReq = new SubscribeRequest(httpRequest);
			if (controller != null) {

				String req = subReq.getUri();
				// The same leading-slash strip as for control paths, applied to the event path.
				req = req.substring(1, req.length());
				RendererService service = null;
				if (req.equals("MediaRenderer_AVTransport/event")) {
					service = DmrEngine.avTransportService;

				} else if (req.equals("MediaRenderer_ConnectionManager/event")) {
					service = DmrEngine.connectionManagerService;
				} else if (req.equals("MediaRenderer_RenderingControl/event")) {
					service = DmrEngine.renderingControlService;
				}
				if (service == null) {
					subReq.sendStatus(400);
					return;
				}
				boolean isSubscribe = subReq.isSubscribe();
				boolean isRenew = subReq.isRenew();
				boolean isUnSubscribe = subReq.isUnsubscribeRequest();
				// A request that is neither a new subscription nor a renewal is refused here
				// through setPreconditionFailed.
				if (!isSubscribe && !isRenew) {
					DmrEngine.setPreconditionFailed(subReq);
					return;
				}
				// Removal needs a known SID; an unknown SID is refused, otherwise the subscription
				// is removed and 200 is sent.
				if (isUnSubscribe) {
					String sid = subReq.getSid();
					Subscription subscriber = service.getSubscriber(sid);
					if (subscriber == null) {
						DmrEngine.setPreconditionFailed(subReq);
						return;
					}
					service.removeSubscriber(subscriber);
					SubscribeResponse synResp = new SubscribeResponse();
					synResp.statusCode = 200;
					subReq.sendResponse(synResp);
					return;
				}
				if (isSubscribe) {
					String callback = subReq.getCallback();
					// The callback has to be a valid URL
					try {
						// The callback must parse as a URL; a missing value or missing protocol
						// throws and the request is refused.
						new URL(callback);
					} catch (Exception e) {
						DmrEngine.setPreconditionFailed(subReq);
						return;
					}
					long secondsTimeout = subReq.getTimeout();
					// Each new subscription gets a fresh SID, which later renewals and removals
					// look up.
					String sid = SidFactory.createSid();
					Subscription subscriber = new Subscription();
					subscriber.url = callback;
					// The callback already parsed once above, so this second parse is not expected
					// to fail.
					try {
						URL urlObj = new URL(callback);
						subscriber.host = urlObj.getHost();
						subscriber.path = urlObj.getPath();
						subscriber.state = urlObj.getPort();
					} catch (Exception e) {
					}
					subscriber.timeoutSeconds = secondsTimeout;
					subscriber.sid = sid;
					service.addSubscriber(subscriber);
					SubscribeResponse synResp = new SubscribeResponse();
					synResp.statusCode = 200;
					synResp.setSubscriptionId(sid);
					synResp.setTimeout(secondsTimeout);
					subReq.sendResponse(synResp);
					// The initial event is sent after the response, so the subscriber already
					// holds the SID that event carries.
					service.notifyAllStateVariables(subscriber);
					return;
				} else if (isRenew) {
					String sid = subReq.getSid();
					Subscription subscriber = service.getSubscriber(sid);
					if (subscriber == null) {
						DmrEngine.setPreconditionFailed(subReq);
						return;
					}
					// A renewal keeps the SID and replaces only the timeout.
					long secondsTimeout = subReq.getTimeout();
					subscriber.timeoutSeconds = secondsTimeout;
					subscriber.reset();
					SubscribeResponse synResp = new SubscribeResponse();
					synResp.statusCode = 200;
					synResp.setSubscriptionId(sid);
					synResp.setTimeout(secondsTimeout);
					subReq.sendResponse(synResp);
				} else {
					DmrEngine.setPreconditionFailed(subReq);
					return;
				}
			}
		} else {
			// Methods other than GET, HEAD, POST, SUBSCRIBE and UNSUBSCRIBE get 400.
			httpRequest.sendStatus(400);
			return;
		}
	}
}

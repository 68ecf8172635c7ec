package com.torletro.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.bridge.RecordingPage;
import com.torletro.dmr.renderer.DmrEngine;
import com.torletro.dmr.renderer.RendererBridge;
import com.torletro.dms.access.MediaServerManager;
import com.torletro.dms.access.NativeBridge;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.util2.NetworkUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The control point as the page drives it through HufUPnPDMCPlugin, with all traffic on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPnPDmcWrapperTest {
	/**
	 * Page callbacks for a device that appears or leaves; await and count match against them.
	 */
	private static final String ADD = "hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd";
	private static final String REMOVE = "hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspRemove";
	private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

	private Activity activity;
	private RecordingPage page;
	private UPnPDmcWrapper dmc;

	@Before
	public void createControlPoint() {
		// Static, so it is set before the control point is built and cleared again in
		// stopControlPoint.
		NetworkUtil.cachedAddress = "127.0.0.1";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		page = new RecordingPage(activity);
		dmc = new UPnPDmcWrapper(page);
	}

	@After
	public void stopControlPoint() {
		// Runs after every test, including those that never started discovery.
		dmc.callNativeUPnPMethod("stopDiscovery", "[]");
		NetworkUtil.cachedAddress = "";
	}

	@Test
	public void findsAndBrowsesTheAppsServerAndPlaysToItsRenderer() throws Exception {
		// The server and renderer each have their own static address field, apart from the control
		// point's, so both are set here and cleared in the finally block.
		com.torletro.dms.spark.util.NetworkUtils.cachedAddress = "127.0.0.1";
		com.torletro.dmr.spark.util.NetworkUtil.cachedAddress = "127.0.0.1";
		// Storage must read as mounted and the media store must be served under the "media"
		// authority before the server starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentValues clip = new ContentValues();
		clip.put("_data", "/sdcard/Movies/clip.mp4");
		clip.put("mime_type", "video/mp4");
		clip.put("title", "Clip");
		// 10 bytes and 65000 ms; the browse below checks only title, mime type and URL.
		clip.put("_size", 10);
		clip.put("duration", 65000);
		activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
		// Server and renderer report to the same RecordingPage as the control point, so one page
		// sees every callback.
		NativeBridge dms = new NativeBridge(page);
		RendererBridge dmr = new RendererBridge(page);
		try {
			// Friendly name and callback name; the server must report DMS Start before anything
			// talks to it.
			dms.callNativeUPnPMethod("startDMS", "[\"Phone\",\"onDms\"]");
			page.await("onDms", "DMS Start");
			// The ARP table knows no loopback client, so the server is given a MAC address for 127.0.0.1.
			Field manager = Class.forName("com.torletro.dms.access.UpnpMediaServerManager").getDeclaredField("accessManager");
			manager.setAccessible(true);
			Object access = manager.get(null);
			Field arp = access.getClass().getDeclaredField("arpCache");
			arp.setAccessible(true);
			((Map) arp.get(access)).put("127.0.0.1", "02:00:00:00:00:01");
			dms.callNativeUPnPMethod("allowDevice", "[\"02:00:00:00:00:01\"]");
			dmr.callNativeUPnPMethod("startDMR", "[\"Living Room\",\"onDmr\"]");
			page.await("onDmr", "DMR Start");

			// only this test's own devices count: another process may announce on the same network
			dmc.callNativeUPnPMethod("startDiscovery", "[\"1\"]");
			// Matching on UDN plus device type picks this app's own server; element 1 of the
			// callback's arguments is the device as JSON.
			JSONObject server = new JSONObject(page.await(ADD, MediaServerManager.getUdn() + "::urn:schemas-upnp-org:device:MediaServer:1")[1]);
			String location = server.getString("location");
			// The assertion message shows the actual location if it is not on loopback.
			assertTrue(location, location.startsWith("http://127.0.0.1:"));
			String usn = server.getString("usn");

			// the page reads the description, then browses the ContentDirectory it names
			send(usn, location, "GET", "", "{'X':'#GetDeviceDescription\"'}", "");
			// Element 3 of the onResult arguments carries the description as JSON.
			JSONObject description = new JSONObject(page.await("onResult", usn)[3]);
			assertEquals("Phone", description.getString("friendlyName"));
			JSONObject cds = description.getJSONArray("serviceList").getJSONObject(0);
			assertEquals("urn:schemas-upnp-org:service:ContentDirectory", cds.getString("serviceType"));
			String control = location.substring(0, location.indexOf('/', 7)) + cds.getString("controlURL");

			JSONArray root = browse(control, "root", "0").getJSONArray("mediaArray");
			// The server root holds three containers, and the one with object id "3" holds the
			// videos.
			assertEquals(3, root.length());
			JSONObject videos = null;
			for (int i = 0; i < root.length(); i++)
				if (root.getJSONObject(i).getString("id").equals("3"))
					videos = root.getJSONObject(i);
			// Counts the one clip inserted above.
			assertEquals("1", videos.getString("childCount"));
			JSONObject item = browse(control, "videos", "3").getJSONArray("mediaArray").getJSONObject(0);
			assertEquals("Clip", item.getString("title"));
			JSONObject res = item.getJSONArray("res").getJSONObject(0);
			assertEquals("video/mp4", res.getString("mimetype"));
			String url = res.getString("url");
			// The resource is served by the same server, so its URL begins with the location
			// string and keeps the .mp4 extension.
			assertTrue(url, url.startsWith(location) && url.endsWith(".mp4"));

			// play-to: the renderer found the same way gets SetAVTransportURI and Play
			String renderer = new JSONObject(page.await(ADD, DmrEngine.getUdn() + "::urn:schemas-upnp-org:device:MediaRenderer:1")[1]).getString("location");
			// The AVTransport control path is fixed here rather than read from the renderer's
			// description.
			String avt = renderer.substring(0, renderer.indexOf('/', 7)) + "/MediaRenderer_AVTransport/control";
			send("set", avt, "post", "text/xml; charset=\"utf-8\"", soapAction(AVT, "SetAVTransportURI"), soap(AVT, "SetAVTransportURI",
					"<InstanceID>0</InstanceID><CurrentURI>" + url.replace("&", "&amp;") + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"));
			// Element 2 of the onResult arguments is the HTTP status.
			assertEquals("200", page.await("onResult", "set")[2]);
			String ui = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
			// The renderer tells the page's UI callback about each action; the URI it received
			// must equal the clip URL.
			assertEquals(url, new JSONObject(page.await(ui, "SetAVTransportURI")[2]).getString("CurrentURI"));
			send("play", avt, "post", "text/xml; charset=\"utf-8\"", soapAction(AVT, "Play"), soap(AVT, "Play",
					"<InstanceID>0</InstanceID><Speed>1</Speed>"));
			// The test expects Play to wait for this notification and for allowRequest true; only
			// then does the page see Play with Speed 1 and the POST return 200.
			page.await(ui, "PlayNotification");
			dmr.callNativeUPnPMethod("allowRequest", "[true]");
			assertEquals("1", new JSONObject(page.await(ui, "=Play")[2]).getString("Speed"));
			assertEquals("200", page.await("onResult", "play")[2]);

			// the renderer's events reach the page through the control point's own HTTP server
			String[] callback = page.await("hufUPnPDMC.pal._httpServerCallback", "127.0.0.1");
			// Turned on before subscribing, so the first event notification reaches the page.
			dmc.callNativeUPnPMethod("enableHttpServerCallback", "[\"Yes\"]");
			String events = renderer.substring(0, renderer.indexOf('/', 7)) + "/MediaRenderer_AVTransport/event";
			// SUBSCRIBE headers CALLBACK, NT and TIMEOUT, handed over as a JSON object.
			send("subscribe", events, "subscribe", "", "{\"CALLBACK\":\"<http://127.0.0.1:" + callback[2] + "/>\",\"NT\":\"upnp:event\","
					+ "\"TIMEOUT\":\"Second-300\"}", "");
			JSONObject subscribed = new JSONObject(page.await("onResult", "subscribe")[3]);
			// The granted timeout comes back as a bare number of seconds, 300 from Second-300.
			assertEquals("300", subscribed.getString("TIMEOUT"));
			String sid = subscribed.getString("SID");
			// The first event for this SID must carry TransportState.
			String[] event = page.await("hufUPnPDMC.pal._subscriptionNotifyCallback", sid);
			assertTrue(event[2], new JSONObject(event[2]).has("TransportState"));
			send("unsubscribe", events, "unsubscribe", "", "{\"SID\":\"" + sid + "\"}", "");
			assertEquals("200", page.await("onResult", "unsubscribe")[2]);
		} finally {
			// Renderer and server are stopped and uninitialised even when an assertion fails, and
			// both static addresses are cleared.
			dmr.callNativeUPnPMethod("stopDMR", "[]");
			dmr.callNativeUPnPMethod("uninit", "[]");
			dms.callNativeUPnPMethod("stopDMS", "[]");
			dms.callNativeUPnPMethod("uninit", "[]");
			com.torletro.dms.spark.util.NetworkUtils.cachedAddress = "";
			com.torletro.dmr.spark.util.NetworkUtil.cachedAddress = "";
		}
	}

	@Test
	public void didlWithOddEntitiesAndMissingFieldsIsParsed() throws Exception {
		// Covers &apos; and a numeric entity, an escaped ampersand and angle brackets, non-ASCII
		// letters, and an item with no title, parent or protocolInfo.
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">\n"
				+ "<container id=\"c1\" parentID=\"0\" restricted=\"1\"><dc:title>Rock &apos;n&#39; Roll</dc:title>"
				+ "<upnp:class>object.container</upnp:class></container>\n"
				+ "<item id=\"i1\" parentID=\"c1\"><dc:title>Tom &amp; Jerry &lt;1&gt; \u00e9t\u00e9</dc:title><dc:creator>x</dc:creator>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"5\">http://127.0.0.1:9/a.mp3?x=1&amp;y=2</res></item>\n"
				+ "<item id=\"i2\"><res>http://127.0.0.1:9/b</res></item></DIDL-Lite>";
		// Escaped once so the DIDL travels as the text of Result, as in a BrowseResponse.
		String escaped = didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		String url = serve("HTTP/1.1 200 OK", "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body><u:BrowseResponse xmlns:u=\"" + CDS + "\">\r\n<Result>" + escaped + "</Result>\r\n"
				+ "<NumberReturned>3</NumberReturned><TotalMatches>3</TotalMatches><UpdateID>7</UpdateID></u:BrowseResponse></s:Body></s:Envelope>");
		// Posts to the one-shot server; the request id and object id only label the call.
		JSONObject result = browse(url, "odd", "0");
		assertEquals("3", result.getString("numberReturned"));
		assertEquals("7", result.getString("updateId"));
		JSONArray media = result.getJSONArray("mediaArray");
		assertEquals(3, media.length());

		JSONObject container = media.getJSONObject(0);
		assertEquals("Rock 'n' Roll", container.getString("title"));
		assertEquals("0", container.getString("parentid"));
		// A container without childCount reports "0".
		assertEquals("0", container.getString("childCount"));

		JSONObject item = media.getJSONObject(1);
		assertEquals("Tom & Jerry <1> \u00e9t\u00e9", item.getString("title"));
		JSONObject res = item.getJSONArray("res").getJSONObject(0);
		// The &amp; in the res URL is decoded once, after the outer escaping is removed.
		assertEquals("http://127.0.0.1:9/a.mp3?x=1&y=2", res.getString("url"));
		assertEquals("audio/mpeg", res.getString("mimetype"));
		assertEquals("5", res.getString("size"));

		JSONObject bare = media.getJSONObject(2);
		// Missing title and parentID become empty strings; a res without protocolInfo or size has
		// an empty mimetype and size "0".
		assertEquals("", bare.getString("title"));
		assertEquals("", bare.getString("parentid"));
		JSONObject bareRes = bare.getJSONArray("res").getJSONObject(0);
		assertEquals("", bareRes.getString("mimetype"));
		assertEquals("0", bareRes.getString("size"));
	}

	@Test
	public void faultsAndFailuresAreReportedToThePageAsErrors() throws Exception {
		String fault = serve("HTTP/1.1 500 Internal Server Error", "<?xml version=\"1.0\"?><s:Envelope"
				+ " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
				+ "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
				+ "<errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail>"
				+ "</s:Fault></s:Body></s:Envelope>");
		// A 500 answer carrying a SOAP fault reaches the page as status 500 with errorCode and
		// errorDescription joined by a space.
		send("fault", fault, "post", "text/xml", soapAction(CDS, "Browse"), soap(CDS, "Browse", "<ObjectID>V99</ObjectID>"));
		String[] told = page.await("onResult", "fault");
		assertEquals("500", told[2]);
		assertEquals("701 No such object", told[3]);

		// For an empty 404 the status line itself is element 3.
		send("missing", serve("HTTP/1.1 404 Not Found", ""), "GET", "", "{}", "");
		told = page.await("onResult", "missing");
		assertEquals("404", told[2]);
		assertEquals("HTTP/1.1 404 Not Found", told[3]);

		// Binding then closing a socket gives a port nothing listens on; the failed connection is
		// reported as 9999 rather than an HTTP status.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		send("gone", "http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", "", "{}", "");
		assertEquals("9999", page.await("onResult", "gone")[2]);
	}

	@Test
	public void devicesThatLeaveAreRemoved() throws Exception {
		// the control point listens once its search goes out to the group on loopback
		MulticastSocket group = new MulticastSocket(1900);
		try {
			group.setSoTimeout(10000);
			group.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
			dmc.callNativeUPnPMethod("startDiscovery", "[\"1\"]");
			String search = "";
			// Other datagrams on the group, such as NOTIFYs, are skipped until an M-SEARCH
			// arrives.
			while (!search.startsWith("M-SEARCH")) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				group.receive(packet);
				search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
			}
			// The search asks for media servers only.
			assertTrue(search, search.contains("ST:urn:schemas-upnp-org:device:MediaServer:1"));
		} finally {
			group.close();
		}
		String usn = "uuid:test-1::urn:schemas-upnp-org:device:MediaServer:1";
		notify("ssdp:alive", usn);
		// The location from the NOTIFY is passed on in the ADD JSON.
		assertTrue(page.await(ADD, usn)[1].contains("\"location\":\"http://127.0.0.1:9/\""));
		// Registers the device with the alive monitor, as the page does after an ADD.
		dmc.callNativeUPnPMethod("addDeviceToAliveMonitor", "[\"" + usn + "\",\"http://127.0.0.1:9/\"]");

		// a device of another type, and the known device's next alive, are not reported
		notify("ssdp:byebye", "uuid:test-2::urn:schemas-upnp-org:device:InternetGatewayDevice:1");
		notify("ssdp:alive", usn);
		notify("ssdp:byebye", usn);
		// The counts below are read only once the byebye for usn has been reported.
		page.await(REMOVE, usn);
		// One ADD only: the repeated alive of a known device is not reported again.
		assertEquals(1, page.count(ADD, usn));
		assertEquals(0, page.count(REMOVE, "InternetGatewayDevice"));
		dmc.callNativeUPnPMethod("removeDeviceFromAliveMonitor", "[\"" + usn + "\"]");

		// a device that no longer answers is dropped by the alive monitor
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		dmc.callNativeUPnPMethod("addDeviceToAliveMonitor", "[\"uuid:test-3\",\"http://127.0.0.1:" + closed.getLocalPort() + "/\"]");
		// One pass of the monitor runs on the test thread instead of waiting for its schedule; the
		// location refuses connections, so the device is dropped.
		new AliveMonitorTask(dmc.mUPnPDiscovery).run();
		// The REMOVE for a monitored device carries only its usn.
		assertEquals("{\"usn\":\"uuid:test-3\"}", page.await(REMOVE, "uuid:test-3")[1]);
	}

	@Test
	public void stoppingOnePollLeavesTheOtherPolling() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		// Both polls share the unreachable URL and the onResult callback and differ only in id.
		for (String id : new String[] { "pollA", "pollB" }) {
			JSONArray args = new JSONArray();
			for (String arg : new String[] { id, url, "GET", "", "{}", "", "onResult", "0.2" })
				args.put(arg);
			dmc.callNativeUPnPMethod("startPollingRequest", args.toString());
		}
		// Waits for pollB's first report, so both polls are known to be running.
		page.await("onResult", "=pollB");
		dmc.callNativeUPnPMethod("stopPollingRequest", "[\"pollA\"]");
		Thread.sleep(500);
		// pollB's count is sampled after pollA stops and again 1.5 seconds later; it must have
		// grown, so stopping one id leaves the other running.
		int polls = page.count("onResult", "=pollB");
		Thread.sleep(1500);
		try {
			assertTrue(page.count("onResult", "=pollB") > polls);
		} finally {
			// pollB is stopped even when the assertion fails, so it does not keep polling after
			// the test.
			dmc.callNativeUPnPMethod("stopPollingRequest", "[\"pollB\"]");
		}
	}

	/** A NOTIFY sent to the SSDP group over the loopback interface. */
	private static void notify(String nts, String usn) throws Exception {
		// NT is the part after "::" in the USN:
		// uuid:test-1::urn:schemas-upnp-org:device:MediaServer:1 gives
		// urn:schemas-upnp-org:device:MediaServer:1.
		String nt = usn.substring(usn.indexOf("::") + 2);
		byte[] data = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n"
				+ "LOCATION: http://127.0.0.1:9/\r\nNT: " + nt + "\r\nNTS: " + nts + "\r\nSERVER: Test/1.0 UPnP/1.0\r\nUSN: " + usn
				+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		MulticastSocket socket = new MulticastSocket(0);
		try {
			// Sends from an ephemeral port on the loopback interface, where the control point and
			// the group receiver listen.
			socket.setInterface(InetAddress.getByName("127.0.0.1"));
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
		} finally {
			socket.close();
		}
	}

	private void send(String id, String url, String method, String contentType, String action, String body) {
		JSONArray args = new JSONArray();
		// Arguments are id, URL, method, content type, extra headers and body, then the callback
		// name and a final true.
		for (String arg : new String[] { id, url, method, contentType, action, body, "onResult" })
			args.put(arg);
		args.put(true);
		dmc.callNativeUPnPMethod("sendXmlHttpRequest", args.toString());
	}

	private JSONObject browse(String control, String id, String objectId) throws Exception {
		// RequestedCount 0 asks the server for all children.
		send(id, control, "post", "text/xml; charset=\"utf-8\"", soapAction(CDS, "Browse"), soap(CDS, "Browse",
				"<ObjectID>" + objectId + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
				+ "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"));
		String[] told = page.await("onResult", id);
		assertEquals("200", told[2]);
		// Element 4 of the onResult arguments is the browse result as JSON.
		return new JSONObject(told[4]);
	}

	/** The SOAPACTION header as the page hands it over: the action's name is followed by three characters. */
	private static String soapAction(String type, String action) {
		return "{'SOAPACTION':'\"" + type + "#" + action + "\"'}";
	}

	private static String soap(String type, String action, String arguments) {
		// Wraps the argument XML in a SOAP envelope with the u prefix bound to the service type.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
				+ "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
	}

	/** Answers one request on 127.0.0.1 with the given status line and body; returns its URL. */
	private static String serve(String status, String body) throws Exception {
		// Backlog 1 on an ephemeral loopback port; the thread accepts one client and then closes
		// both sockets.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Content-Length counts UTF-8 bytes rather than characters, so non-ASCII bodies are sized
		// correctly.
		final byte[] answer = (status + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
		new Thread(() -> {
			try (ServerSocket s = server; Socket client = s.accept()) {
				client.setSoTimeout(10000);
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time up to the blank line that ends the headers.
				while (head.indexOf("\r\n\r\n") < 0)
					head.append((char) in.read());
				String lower = head.toString().toLowerCase();
				// Any request body is read and dropped before answering; 15 is the length of
				// "content-length:".
				int at = lower.indexOf("content-length:");
				if (at >= 0) {
					int length = Integer.parseInt(lower.substring(at + 15, lower.indexOf("\r\n", at)).trim());
					for (int i = 0; i < length; i++)
						in.read();
				}
				OutputStream out = client.getOutputStream();
				out.write(answer);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The path /control is only a label; the thread answers whatever request arrives.
		return "http://127.0.0.1:" + server.getLocalPort() + "/control";
	}
}

package com.torletro.dmr.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.torletro.bridge.RecordingPage;
import com.torletro.dmr.spark.util.NetworkUtil;
import com.torletro.util.Waits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The renderer as the page drives it through HufUPnPDMRPlugin, on 127.0.0.1 only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RendererBridgeTest {
	/**
	 * Script function through which the renderer reports controller actions; tests wait on it
	 * together with an event name such as "=Play".
	 */
	private static final String UI = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

	private RecordingPage page;
	private RendererBridge plugin;
	private int port;

	@Before
	public void startRenderer() throws Exception {
		NetworkUtil.cachedAddress = "127.0.0.1";
		page = new RecordingPage(Robolectric.buildActivity(Activity.class).setup().get());
		plugin = new RendererBridge(page);
		// Arguments are a JSON array holding the friendly name and the callback name; the name
		// comes back in the device description as friendlyName.
		plugin.callNativeUPnPMethod("startDMR", "[\"Living Room\",\"onDmrStart\"]");
		// Element 2 of the recorded call is the JSON payload that carries Status and Location.
		JSONObject started = new JSONObject(page.await("onDmrStart", "=DMR Start")[2]);
		assertEquals("Success", started.getString("Status"));
		String location = started.getString("Location");
		assertTrue(location, location.startsWith("http://127.0.0.1:"));
		port = Integer.parseInt(location.substring("http://127.0.0.1:".length()));
	}

	@After
	public void stopRenderer() {
		// Stops the renderer before uninit, then clears the static address so later tests do not
		// inherit the loopback override.
		plugin.callNativeUPnPMethod("stopDMR", "[]");
		plugin.callNativeUPnPMethod("uninit", "[]");
		NetworkUtil.cachedAddress = "";
	}

	@Test
	public void servesDescriptionAndPlaysWhatAControllerSends() throws Exception {
		String description = exchange("GET / HTTP/1.1\r\nHOST: 127.0.0.1\r\n\r\n");
		assertTrue(description, description.startsWith("HTTP/1.1 200"));
		assertTrue(description.contains("<friendlyName>Living Room</friendlyName>"));
		assertTrue(description.contains("<UDN>uuid:"));
		assertTrue(exchange("GET /MediaRenderer_AVTransport/scpd.xml HTTP/1.1\r\n\r\n").contains("<name>SetAVTransportURI</name>"));

		// The ampersand is escaped inside the XML argument; the page must receive it unescaped,
		// and GetMediaInfo below must return it escaped again.
		String set = soap("AVTransport", "SetAVTransportURI", "<InstanceID>0</InstanceID>"
				+ "<CurrentURI>http://127.0.0.1:9/a.mp4?x=1&amp;y=2</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
		assertTrue(set, set.startsWith("HTTP/1.1 200"));
		JSONObject told = new JSONObject(page.await(UI, "=SetAVTransportURI")[2]);
		assertEquals("http://127.0.0.1:9/a.mp4?x=1&y=2", told.getString("CurrentURI"));

		// Play waits for the page to allow the client
		ExecutorService controller = Executors.newSingleThreadExecutor();
		// Play runs on another thread because the renderer holds its HTTP answer until the page
		// calls allowRequest; on the test thread this call would block.
		Future<String> play = controller.submit(() -> soap("AVTransport", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>"));
		// Waiting for the notification first makes sure the request is pending before it is
		// allowed.
		page.await(UI, "=PlayNotification");
		plugin.callNativeUPnPMethod("allowRequest", "[true]");
		// The Play event reaches the page only after the allow, and it carries the Speed from the
		// SOAP arguments.
		assertEquals("1", new JSONObject(page.await(UI, "=Play")[2]).getString("Speed"));
		assertTrue(play.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200"));
		controller.shutdown();

		// The state set by the page is what GetTransportInfo reports next.
		plugin.callNativeUPnPMethod("setPlayState", "[\"PLAYING\"]");
		String info = soap("AVTransport", "GetTransportInfo", "<InstanceID>0</InstanceID>");
		assertTrue(info, info.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
		assertTrue(soap("AVTransport", "GetMediaInfo", "<InstanceID>0</InstanceID>")
				.contains("<CurrentURI>http://127.0.0.1:9/a.mp4?x=1&amp;y=2</CurrentURI>"));
	}

	@Test
	public void playThatThePageDeniesIsRefused() throws Exception {
		ExecutorService controller = Executors.newSingleThreadExecutor();
		Future<String> play = controller.submit(() -> soap("AVTransport", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>"));
		page.await(UI, "=PlayNotification");
		plugin.callNativeUPnPMethod("allowRequest", "[false]");
		String refused = play.get(10, TimeUnit.SECONDS);
		controller.shutdown();
		// A denied Play ends in a SOAP fault with error code 501 instead of a 200.
		assertTrue(refused, refused.startsWith("HTTP/1.1 500"));
		assertTrue(refused.contains("<errorCode>501</errorCode>"));
		// -1 means no "=Play" event was recorded, so the denied action never reaches the page.
		assertEquals(-1, page.index(UI, "=Play"));
	}

	@Test
	public void unknownActionAndBadArgumentGetSoapFaults() throws Exception {
		// An action the service does not define gets fault 401.
		String unknown = soap("AVTransport", "Dance", "<InstanceID>0</InstanceID>");
		assertTrue(unknown, unknown.startsWith("HTTP/1.1 500"));
		assertTrue(unknown.contains("<errorCode>401</errorCode>"));

		// A volume of 101 is refused with fault 402, and the page is never told about it.
		String loud = soap("RenderingControl", "SetVolume",
				"<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>101</DesiredVolume>");
		assertTrue(loud, loud.startsWith("HTTP/1.1 500"));
		assertTrue(loud.contains("<errorCode>402</errorCode>"));
		assertEquals(-1, page.index(UI, "=SetVolume"));
	}

	@Test
	public void subscribeGetsSidAndEventsUntilUnsubscribed() throws Exception {
		// A backlog of 1 is enough because events are accepted one at a time; the 10 s timeout
		// makes accept fail rather than hang when no event comes.
		try (ServerSocket callback = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			callback.setSoTimeout(10000);
			String response = exchange("SUBSCRIBE /MediaRenderer_AVTransport/event HTTP/1.1\r\nHOST: 127.0.0.1\r\n"
					+ "CALLBACK: <http://127.0.0.1:" + callback.getLocalPort() + "/avt>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n");
			assertTrue(response, response.startsWith("HTTP/1.1 200"));
			assertTrue(response.contains("TIMEOUT: Second-300"));
			String sid = header(response, "SID");
			assertTrue(sid, sid.startsWith("uuid:"));

			// The first event follows the subscription with SEQ 0; the 200 answer written back
			// lets the renderer count it as delivered.
			try (Socket event = callback.accept()) {
				String notify = readMessage(event.getInputStream());
				event.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				assertTrue(notify, notify.startsWith("NOTIFY /avt HTTP/1.1"));
				assertEquals(sid, header(notify, "SID"));
				assertEquals("0", header(notify, "SEQ"));
				assertEquals("upnp:propchange", header(notify, "NTS"));
				assertTrue(notify.contains("<LastChange>&lt;Event"));
				assertTrue(notify.contains("&lt;TransportState val=&quot;"));
			}

			// the first event counts once its answer is read; a state that the page sets goes out as the next event
			Waits.waitFor(() -> DmrEngine.avTransportService.getSubscriber(sid.substring("uuid:".length())).seq == 1);
			plugin.callNativeUPnPMethod("setPlayState", "[\"STOPPED\"]");
			try (Socket event = callback.accept()) {
				String notify = readMessage(event.getInputStream());
				event.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// The state set by the page goes out as the next event, numbered 1.
				assertEquals("1", header(notify, "SEQ"));
				assertTrue(notify, notify.contains("&lt;TransportState val=&quot;STOPPED&quot;"));
			}

			// Unsubscribing with the same SID is answered with 200.
			assertTrue(exchange("UNSUBSCRIBE /MediaRenderer_AVTransport/event HTTP/1.1\r\nHOST: 127.0.0.1\r\nSID: " + sid
					+ "\r\n\r\n").startsWith("HTTP/1.1 200"));
		}
	}

	@Test
	public void renewWithUnknownSidIsRefused() throws Exception {
		// A renewal is a SUBSCRIBE with SID and no CALLBACK or NT; a SID the renderer never issued
		// gets 412.
		String renew = exchange("SUBSCRIBE /MediaRenderer_AVTransport/event HTTP/1.1\r\nHOST: 127.0.0.1\r\n"
				+ "SID: uuid:00000000-0000-0000-0000-000000000000\r\nTIMEOUT: Second-300\r\n\r\n");
		assertTrue(renew, renew.startsWith("HTTP/1.1 412"));
	}

	@Test
	public void answersMSearchForItsOwnTypesOnly() throws Exception {
		// The control point sends unicast to port 1900 on loopback, so the renderer must listen
		// there. The 2 s timeout bounds the wait for the answer and also marks the silence
		// expected for the second search.
		try (DatagramSocket controlPoint = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			controlPoint.setSoTimeout(2000);
			mSearch(controlPoint, "urn:schemas-upnp-org:service:AVTransport:1");
			String answer = receive(controlPoint);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
			assertTrue(answer.contains("ST:urn:schemas-upnp-org:service:AVTransport:1"));
			assertTrue(answer.contains("LOCATION:http://127.0.0.1:" + port + "/"));
			// The USN ends in "::" followed by the searched type.
			assertTrue(answer.contains("::urn:schemas-upnp-org:service:AVTransport:1"));

			// The renderer must not answer a MediaServer search; only a receive timeout lets this
			// pass.
			mSearch(controlPoint, "urn:schemas-upnp-org:device:MediaServer:1");
			try {
				fail("answered a search for another type: " + receive(controlPoint));
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void searchesBeyondThePoolWaitInsteadOfStartingThreads() throws Exception {
		try (DatagramSocket controlPoint = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// Twenty searches, each with MX 3; under SSDP an answer may be delayed up to MX
			// seconds, so the searches are still in progress 300 ms later when threads are
			// counted.
			for (int i = 0; i < 20; i++)
				mSearch(controlPoint, "urn:schemas-upnp-org:device:MediaServer:1", 3);
			Thread.sleep(300);
			// Counts live threads whose stack holds any frame of a class ending in
			// ssdp.SearchTask; a thread counts once however many such frames it has.
			long answering = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
					.anyMatch(frame -> frame.getClassName().endsWith("ssdp.SearchTask"))).count();
			assertTrue("threads answering: " + answering, answering <= 12); // ten in the pool and the two receive threads
		}
	}

	private static void mSearch(DatagramSocket socket, String st) throws IOException {
		mSearch(socket, st, 1);
	}

	private static void mSearch(DatagramSocket socket, String st, int mx) throws IOException {
		// The HOST header names the SSDP multicast group even though the datagram itself is sent
		// to 127.0.0.1.
		byte[] data = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: "
				+ st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 1900));
	}

	private static String receive(DatagramSocket socket) throws IOException {
		// Answers longer than 2048 bytes would be truncated to the buffer.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
	}

	private String soap(String service, String action, String arguments) throws IOException {
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		// The body is encoded first so that CONTENT-LENGTH counts UTF-8 bytes; exchange encodes
		// the request as UTF-8 again, so the count still matches.
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
				+ "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		// Control URLs have the form /MediaRenderer_<service>/control, and SOAPACTION is "<service
		// type>#<action>".
		return exchange("POST /MediaRenderer_" + service + "/control HTTP/1.1\r\nHOST: 127.0.0.1\r\n"
				+ "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + type + "#" + action + "\"\r\n"
				+ "CONTENT-LENGTH: " + body.length + "\r\n\r\n" + new String(body, StandardCharsets.UTF_8));
	}

	/** Sends one request to the renderer and reads its answer. */
	private String exchange(String request) throws IOException {
		// Uses a new connection for each request; the 15 s read timeout makes a held answer fail
		// rather than hang.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(15000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return readMessage(socket.getInputStream());
		}
	}

	/** Reads a message's head and as much content as its Content-Length says. */
	private static String readMessage(InputStream in) throws IOException {
		// Reads one byte at a time and decodes the whole buffer after each byte, so the end of the
		// head is seen as soon as it arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = -1;
		while (true) {
			int c = in.read();
			// End of stream ends the read early and returns whatever arrived.
			if (c < 0)
				break;
			out.write(c);
			String text = out.toString("UTF-8");
			// At the blank line the stop point becomes head length plus Content-Length: a
			// 40-character head with Content-Length 10 stops at 50 bytes. With no Content-Length
			// it stops right after the head. Head characters and bytes agree only because the head
			// is ASCII.
			if (length < 0 && text.endsWith("\r\n\r\n")) {
				String value = header(text, "CONTENT-LENGTH");
				length = text.length() + (value.isEmpty() ? 0 : Integer.parseInt(value));
			}
			if (length >= 0 && out.size() >= length)
				break;
		}
		return out.toString("UTF-8");
	}

	private static String header(String message, String name) {
		// Scans the head and body lines alike; the first line whose name matches without regard to
		// case wins, and "" means not found.
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			// Splits at the first colon, so "SID: uuid:abc" yields "uuid:abc"; a line that starts
			// with a colon is skipped.
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return "";
	}
}

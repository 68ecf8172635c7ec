/*
 * Seeds a Robolectric media store with one ten-byte video, starts the media server through the
 * plugin bridge, and reads its host and port from the start callback. The loopback client is given
 * a MAC address in the access manager's ARP cache so that access control can name it. Tests then
 * act as a control point over SSDP, HTTP, SOAP and GENA, checking replies and the calls the server
 * makes into the recording Page. Requests from a device not yet allowed are held until
 * allowRequest, so those requests run on an executor. Teardown waits for the stop callback before
 * uninit, and call counts taken beforehand keep awaits from matching older events.
 */
package com.torletro.dms.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.spark.util.NetworkUtils;
import com.torletro.mediastore.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The media server as the page starts it through the plugin, with all traffic on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaServerTest {
    private static final String MAC = "02:00:00:00:00:01";
    private static final String UI = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
    /**
     * ContentDirectory service type, used as both the SOAP body namespace and the SOAPACTION
     * prefix.
     */
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /** The page: records every call that native code makes into the script. */
    static final class Page implements JsBridge {
        final Activity activity;
        /**
         * Each entry is {function, first parameter, second parameter}, that is {function, event,
         * data}; appended under the Page monitor.
         */
        final List<String[]> calls = new ArrayList<String[]>();

        Page(Activity activity) { this.activity = activity; }

        public Activity getActivity() { return activity; }

        public void CallJSFunction(String function, String[] parameters) { record(function, parameters); }

        public void AddJSFunction(String function, String[] parameters) { record(function, parameters); }

        public void InsertJSFunction(String function, String[] parameters) { record(function, parameters); }

        private synchronized void record(String function, String[] parameters) {
            // Only the first two parameters are kept; a call with fewer than two would throw here.
            calls.add(new String[] { function, parameters[0], parameters[1] });
            // Wakes any await waiting on the monitor.
            notifyAll();
        }

        /** Waits for the next call with this event name after the calls seen so far; returns {function, event, data}. */
        synchronized String[] await(String event, int after) throws InterruptedException {
            // Gives up after 10 s. wait(100) releases the monitor so record can append, and each
            // pass rescans from after, so the earliest match is returned. after = 0 matches any
            // call ever made; after = calls.size() matches only new ones.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (int i = after; i < calls.size(); i++) if (calls.get(i)[1].equals(event)) return calls.get(i);
                wait(100);
            }
            throw new AssertionError("no " + event + " in " + calls.size() + " calls");
        }
    }

    private Page page;
    private NativeBridge plugin;
    private String host;
    private int port;
    /** The clip's row id: the media store gives its folders the first rows. */
    private String clipId;

    @Before
    public void startSharing() throws Exception {
        NetworkUtils.cachedAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The row fixes what Browse reports: size 10 matches the ten-byte stream, and a duration
        // of 65000 ms appears as "0:01:05", that is 65 s.
        ContentValues values = new ContentValues();
        values.put("_data", "/sdcard/Movies/clip.mp4");
        values.put("mime_type", "video/mp4");
        values.put("title", "Clip");
        values.put("_size", 10);
        values.put("date_added", 1400000000L);
        values.put("duration", 65000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri clip = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The row id from the inserted URI; the item appears as "V" plus this id and is served at
        // /Video/<id>.mp4.
        clipId = clip.getLastPathSegment();
        // Supplies the clip's bytes "0123456789", so a range of 2-5 returns "2345".
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(clip,
                () -> new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.US_ASCII)));

        page = new Page(activity);
        plugin = new NativeBridge(page);
        // Arguments are the friendly name and the callback name; the callback name is recorded as
        // the function of the start call.
        plugin.callNativeUPnPMethod("startDMS", "[\"Phone\",\"onDms\"]");
        String[] started = page.await("DMS Start", 0);
        assertEquals("onDms", started[0]);
        JSONObject status = new JSONObject(started[2]);
        assertEquals("Success", status.getString("Status"));
        String location = status.getString("Location");
        host = location.substring(7, location.lastIndexOf(':'));
        port = Integer.parseInt(location.substring(location.lastIndexOf(':') + 1));
        assertEquals("127.0.0.1", host);
        // The ARP table knows no loopback client, so the test gives 127.0.0.1 a MAC address.
        UpnpMediaServerManager.accessManager.arpCache.put("127.0.0.1", MAC);
    }

    @After
    public void stopSharing() throws Exception {
        // Counting first lets the await find this stop and not one recorded earlier, such as by a
        // restart.
        int seen = page.calls.size();
        plugin.callNativeUPnPMethod("stopDMS", "[]");
        page.await("DMS Stop", seen);
        plugin.callNativeUPnPMethod("uninit", "[]");
        NetworkUtils.cachedAddress = "";
    }

    /** Sends one raw HTTP request to the server and reads the reply until the server closes. */
    private String http(String request) throws Exception {
        // Reads until the server closes the connection; a reply left open fails after the 10 s
        // timeout.
        Socket socket = new Socket(host, port);
        try {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    private String soap(String action, String arguments) throws Exception {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + CDS + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        String reply = http("POST /MediaServer_ContentDirectory/control HTTP/1.1\r\nHOST: " + host + ":" + port
                + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + CDS + "#" + action + "\"\r\nContent-Length: "
                + body.getBytes("UTF-8").length + "\r\n\r\n" + body);
        // Unescapes the DIDL markup so assertions can match tags; &amp; goes last, so "&amp;lt;"
        // becomes "&lt;" and not "<".
        return reply.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String browse(String objectId, String flag) {
        // RequestedCount 0 together with Filter "*" asks for every child with every property.
        return "<ObjectID>" + objectId + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>";
    }

    @Test
    public void sharesTheLibraryToAClientOnLoopback() throws Exception {
        // Allowing the MAC up front means requests are answered without waiting for the page.
        plugin.callNativeUPnPMethod("allowDevice", "[\"" + MAC + "\"]");

        // Discovery: an M-SEARCH sent to the SSDP group over the loopback interface.
        MulticastSocket client = new MulticastSocket(0);
        client.setInterface(InetAddress.getByName("127.0.0.1"));
        client.setSoTimeout(5000);
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes("US-ASCII");
        client.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
        String location = "http://" + host + ":" + port + "/";
        String answer = "";
        try {
            while (answer.indexOf("LOCATION:" + location) < 0) {
                DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                client.receive(reply);
                answer = new String(reply.getData(), 0, reply.getLength(), "US-ASCII");
            }
        } finally {
            client.close();
        }
        // The USN starts with the server's UDN followed by "::".
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("USN:" + MediaServerManager.getUdn() + "::"));

        String description = http("GET / HTTP/1.1\r\nHOST: " + host + "\r\n\r\n");
        assertTrue(description, description.contains("<friendlyName>Phone</friendlyName>")
                && description.contains("<UDN>" + MediaServerManager.getUdn() + "</UDN>"));

        String root = soap("Browse", browse("0", "BrowseDirectChildren"));
        // The root holds three containers, and container 3 holds the one video.
        assertTrue(root, root.startsWith("HTTP/1.1 200") && root.contains("<container id=\"3\" parentID=\"0\" childCount=\"1\"")
                && root.contains("<NumberReturned>3</NumberReturned>"));

        String videos = soap("Browse", browse("3", "BrowseDirectChildren"));
        String url = "http://" + host + ":" + port + "/Video/" + clipId + ".mp4";
        assertTrue(videos, videos.contains("<item id=\"V" + clipId + "\" parentID=\"3\"") && videos.contains(">" + url + "</res>")
                && videos.contains("<dc:title>Clip</dc:title>") && videos.contains("duration=\"0:01:05\""));

        // The range 2-5 is inclusive: 4 bytes out of 10, reported as "bytes 2-5/10".
        String part = http("GET /Video/" + clipId + ".mp4 HTTP/1.1\r\nHOST: " + host + "\r\nRange: bytes=2-5\r\n\r\n");
        assertTrue(part, part.startsWith("HTTP/1.1 206 Partial Content") && part.contains("Content-Range: bytes 2-5/10"));
        assertTrue(part, part.endsWith("\r\n\r\n2345"));
        // A range starting at 20 lies past the 10-byte file and gets 416.
        assertTrue(http("GET /Video/" + clipId + ".mp4 HTTP/1.1\r\nHOST: " + host + "\r\nRange: bytes=20-\r\n\r\n").startsWith("HTTP/1.1 416"));
    }

    @Test
    public void anUnknownClientWaitsForThePagesDecision() throws Exception {
        // The Browse is held until the page decides, so it runs off the test thread.
        ExecutorService client = Executors.newSingleThreadExecutor();
        try {
            Future<String> denied = client.submit(() -> soap("Browse", browse("0", "BrowseDirectChildren")));
            String[] asked = page.await("AccessNotification", 0);
            assertEquals(UI, asked[0]);
            // The notification names the client by the MAC put into the ARP cache.
            assertEquals(MAC, new JSONObject(asked[2]).getString("MacAddress"));
            plugin.callNativeUPnPMethod("allowRequest", "[false]");
            // A denied request gets fault 501, and the page hears "Success: return deny".
            assertTrue(denied.get().contains("<errorCode>501</errorCode><errorDescription>Access Denied"));
            assertEquals("Success: return deny", new JSONObject(page.await("AllowRequest", 0)[2]).getString("Status"));

            // Counting first lets the awaits skip the first notification and its AllowRequest.
            int seen = page.calls.size();
            Future<String> allowed = client.submit(() -> soap("Browse", browse("0", "BrowseDirectChildren")));
            page.await("AccessNotification", seen);
            plugin.callNativeUPnPMethod("allowRequest", "[true]");
            assertTrue(allowed.get().contains("<NumberReturned>3</NumberReturned>"));
            assertEquals("Success: 200 OK", new JSONObject(page.await("AllowRequest", seen)[2]).getString("Status"));

            // Allowed now, the next request is answered without asking.
            seen = page.calls.size();
            // BrowseMetadata on the root returns the root alone; the loop then proves no new
            // AccessNotification was raised.
            assertTrue(soap("Browse", browse("0", "BrowseMetadata")).contains("<NumberReturned>1</NumberReturned>"));
            for (int i = seen; i < page.calls.size(); i++) assertFalse(page.calls.get(i)[1].equals("AccessNotification"));

            seen = page.calls.size();
            plugin.callNativeUPnPMethod("getAccessControlList", "[\"onList\"]");
            JSONObject list = new JSONObject(page.await("getAccessControlList", seen)[2]).getJSONArray("AccessList").getJSONObject(0);
            assertEquals(MAC, list.getString("mac"));
        } finally {
            client.shutdownNow();
        }
    }

    /**
     * Turns name/value pairs into action arguments; an odd count would throw on the missing value.
     */
    private static com.torletro.dms.spark.upnp.ActionArguments arguments(String... pairs) {
        com.torletro.dms.spark.upnp.ActionArguments input = new com.torletro.dms.spark.upnp.ActionArguments();
        for (int i = 0; i < pairs.length; i += 2) input.setArgument(pairs[i], pairs[i + 1]);
        return input;
    }

    @Test
    public void browseRefusesBadArguments() throws Exception {
        // Calls Browse directly, without HTTP or access control; the result's limit holds the
        // error code and label its description.
        ContentDirectoryService cds = MediaServerManager.contentDirectory;
        // With only ObjectID given, the missing arguments give 402.
        assertEquals(402, cds.Browse(arguments("ObjectID", "0")).limit);
        AccessSettings flag = cds.Browse(arguments("ObjectID", "0", "BrowseFlag", "All", "Filter", "*",
                "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", ""));
        assertEquals(402, flag.limit);
        assertEquals("BrowseFlag is invalid.", flag.label);
        // This sort criteria string, naming upnp:genre, is rejected with 709.
        assertEquals(709, cds.Browse(arguments("ObjectID", "3", "BrowseFlag", "BrowseDirectChildren", "Filter", "*",
                "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "+dc:title,-upnp:genre")).limit);

        plugin.callNativeUPnPMethod("allowDevice", "[\"" + MAC + "\"]");
        // Over HTTP, an unknown object id gives 701, and Search is answered with fault 401.
        String unknown = soap("Browse", browse("V99", "BrowseMetadata"));
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 500") && unknown.contains("<errorCode>701</errorCode>"));
        String search = soap("Search", "<ContainerID>0</ContainerID><SearchCriteria>*</SearchCriteria>");
        assertTrue(search, search.contains("<errorCode>401</errorCode>"));
    }

    @Test
    public void shareSettingsHideAMediaType() throws Exception {
        plugin.callNativeUPnPMethod("allowDevice", "[\"" + MAC + "\"]");
        plugin.callNativeUPnPMethod("setShareVideo", "[false]");
        // The returned string reflects the stored setting, not the value passed in the call.
        assertEquals("false", plugin.callNativeUPnPMethod("getShareVideo", "[true]"));

        String root = soap("Browse", browse("0", "BrowseDirectChildren"));
        // With video hidden, the root lists two containers, container 3 cannot be browsed (701),
        // and the file URL returns 404.
        assertTrue(root, root.contains("<NumberReturned>2</NumberReturned>") && !root.contains("<container id=\"3\""));
        assertTrue(soap("Browse", browse("3", "BrowseDirectChildren")).contains("<errorCode>701</errorCode>"));
        assertTrue(http("GET /Video/" + clipId + ".mp4 HTTP/1.1\r\nHOST: " + host + "\r\n\r\n").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void subscribersGetTheStateAndCanRenewAndCancel() throws Exception {
        // The 10 s accept timeout makes a missing event fail instead of hang.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout(10000);
        try {
            String callback = "<http://127.0.0.1:" + listener.getLocalPort() + "/events/cds>";
            String event = "SUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\n";
            String subscribed = http(event + "CALLBACK: " + callback + "\r\nNT: upnp:event\r\nTIMEOUT: Second-1800\r\n\r\n");
            assertTrue(subscribed, subscribed.startsWith("HTTP/1.1 200") && subscribed.contains("TIMEOUT: Second-1800"));
            // Takes the SID between "SID: " and the end of its line, so the reply must use exactly
            // that header spelling.
            String sid = subscribed.substring(subscribed.indexOf("SID: ") + 5, subscribed.indexOf("\r\n", subscribed.indexOf("SID: ")));

            Socket delivery = listener.accept();
            delivery.setSoTimeout(10000);
            InputStream in = delivery.getInputStream();
            // The event is read up to the closing property-set tag rather than to the end of the
            // stream, and only then answered with 200.
            ByteArrayOutputStream notify = new ByteArrayOutputStream();
            while (!notify.toString("UTF-8").contains("</e:propertyset>")) notify.write(in.read());
            delivery.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
            delivery.close();
            String message = notify.toString("UTF-8");
            // The first event has SEQ 0 and SystemUpdateID 0.
            assertTrue(message, message.startsWith("NOTIFY /events/cds HTTP/1.1") && message.contains("SID: " + sid)
                    && message.contains("SEQ: 0") && message.contains("<SystemUpdateID>0</SystemUpdateID>"));

            // A renewal with SID and TIMEOUT echoes the new timeout; SID combined with CALLBACK,
            // or no SID with no CALLBACK, gets 412.
            assertTrue(http(event + "SID: " + sid + "\r\nTIMEOUT: Second-300\r\n\r\n").contains("TIMEOUT: Second-300"));
            assertTrue(http(event + "SID: " + sid + "\r\nCALLBACK: " + callback + "\r\n\r\n").startsWith("HTTP/1.1 412"));
            assertTrue(http(event + "NT: upnp:event\r\nTIMEOUT: Second-1800\r\n\r\n").startsWith("HTTP/1.1 412"));
            String cancel = "UNSUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nHOST: " + host + "\r\nSID: " + sid + "\r\n\r\n";
            assertTrue(http(cancel).startsWith("HTTP/1.1 200"));
            // After a successful unsubscribe the SID is gone, so a second cancel gets 412.
            assertTrue(http(cancel).startsWith("HTTP/1.1 412"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void aBlockedDeviceStaysBlockedAfterARestart() throws Exception {
        plugin.callNativeUPnPMethod("allowDevice", "[\"" + MAC + "\"]");
        plugin.callNativeUPnPMethod("blockDevice", "[\"" + MAC + "\"]");
        // A new AccessController reads the list from scratch, and the blocked device is not in it.
        assertEquals(0, new AccessController(page).getAccessList().length);
    }

    @Test
    public void restartAnnouncesTheNewName() throws Exception {
        // Counting first lets the awaits pick out the stop and start caused by this restart.
        int seen = page.calls.size();
        plugin.callNativeUPnPMethod("restartDMS", "[\"Phone 2\"]");
        page.await("DMS Stop", seen);
        assertEquals("Phone 2", new JSONObject(page.await("DMS Start", seen)[2]).getString("Name"));
        assertEquals("Started", plugin.callNativeUPnPMethod("getDMSStatus", "[]"));
    }

    @Test
    public void aPluginReleasedAtDestroyLeavesNoNetworkReceiver() throws Exception {
        // A plugin created and released at once must unregister every receiver it registered,
        // leaving the count unchanged.
        int registered = shadowOf(page.activity.getApplication()).getRegisteredReceivers().size();
        new NativeBridge(page).release();
        assertEquals(registered, shadowOf(page.activity.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void contentFeaturesOfAMissingItemAreEmpty() throws Exception {
        // An id with no row in the store gives an empty field.
        assertEquals("", new MediaQueryHelper(page.activity).getProtocolInfoField("Video", "99999", 3));
    }
}

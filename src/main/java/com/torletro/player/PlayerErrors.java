/*
 * Turns player failures into the program's own error codes from 10001 to 10009 and gives each a
 * readable name. classifyError first maps a few codes directly, then probes the source: for
 * network urls it checks Wi-Fi and asks the server for the resource over HTTP or RTSP, and for
 * content urls it checks that the file behind the media store entry exists. Exceptions raised
 * while probing are caught and become a code rather than propagating.
 */
package com.torletro.player;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import com.torletro.util.ByteUtil;
import com.torletro.util.HttpClientFactory;

public class PlayerErrors {

    private static final String TAG = PlayerErrors.class.getSimpleName();

    /**
     * Codes outside 10001 to 10009 map to ERROR_UNKNOWN_ERRORCODE.
     */
    public static String getErrorName(int errorCode) {
        String errorName;
        switch (errorCode) {
            case 10001:
                errorName = "ERROR_UNKNOWN";
                break;
            case 10002:
                errorName = "ERROR_SERVER_DIED";
                break;
            case 10003:
                errorName = "ERROR_PROGRESSIVE_PLAYBACK";
                break;
            case 10004:
                errorName = "ERROR_DMS_DISCONNECT";
                break;
            case 10005:
                errorName = "ERROR_FILE_NOT_FOUND";
                break;
            case 10006:
                errorName = "ERROR_TIME_OUT";
                break;
            case 10007:
                errorName = "ERROR_WIFI_DISABLED";
                break;
            case 10008:
                errorName = "ERROR_BUFFER_TIME_OUT";
                break;
            case 10009:
                errorName = "ERROR_TCP_RELAY_UDP_SOCKET";
                break;
            default:
                errorName = "ERROR_UNKNOWN_ERRORCODE";
                break;
        }
        return errorName;
    }

    /**
     * Maps a player error code for the given url to one of the codes named by {@link #getErrorName(int)},
     * probing network and content urls to narrow down the cause.
     * The value of MediaPlayer.MEDIA_ERROR_SERVER_DIED is 100,
     * the value of MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK is 200.
     */

    public static int classifyError(Context context, String url, int errorCode) {

        Log.v(TAG, "checkError, url = " + url);

        // These three inputs are answered without touching the network or the url, so url may be
        // null for them.
        if (errorCode == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) // 200
            return 10003; // ERROR_PROGRESSIVE_PLAYBACK
        if (errorCode == MediaPlayer.MEDIA_ERROR_SERVER_DIED) // 100
            return 10002; // ERROR_SERVER_DIED
        if (errorCode == 10009) // ERROR_TCP_RELAY_UDP_SOCKET
            return 10004; // ERROR_DMS_DISCONNECT

        // Stays 10001 for urls that are neither network nor content urls, such as a plain file
        // path.
        int result = 10001; // ERROR_UNKNOWN
        // Scheme checks use the lower-cased copy, while requests are sent with the original url.
        String lowerUrl = url == null ? null : url.toLowerCase(Locale.US);
        // A buffer timeout is kept as 10008 only for network urls; for other urls the code is
        // classified like any other failure.
        if (errorCode == 10008 && isNetworkUrl(lowerUrl)) {
            result = 10008; // ERROR_BUFFER_TIME_OUT
        } else if (isNetworkUrl(lowerUrl)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off the server is not probed at all.
            if (!wifiManager.isWifiEnabled()) {
                result = 10007; // ERROR_WIFI_DISABLED
            } else {
                boolean fileNotFound = false;
                try {
                    if (lowerUrl.indexOf("sshttp://") == 0) {
                        url = url.substring(2);
                    }
                    if (url.indexOf("rtsp://") < 0) {
                        int statusCode = HttpClientFactory.createHttpClient(5000, 5000)
                                .execute(new HttpGet(url)).getStatusLine()
                                .getStatusCode();
                        if (statusCode == 404)
                            fileNotFound = true;

                    } else {
                        URI uri = new URI(url);
                        final int SOCKET_TIME_OUT = 5 * 1000;
                        Socket socket = new Socket();
                        // 554 is the standard RTSP port, used when the url gives no port, where
                        // getPort returns -1.
                        int lPort = 554;
                        socket.setSoTimeout(SOCKET_TIME_OUT);
                        if (uri.getPort() > 0) {
                            lPort = uri.getPort();
                        }
                        socket.connect(
                                new InetSocketAddress(uri.getHost(), lPort), SOCKET_TIME_OUT);

                        String PowerDVDAndroidUA = "PowerDVD Mobile for Android";

                        StringBuilder sb = new StringBuilder();
                        // A minimal RTSP OPTIONS request with sequence 0; the empty line after the
                        // headers ends it.
                        sb.append("OPTIONS ")
                                .append(url)
                                .append(" RTSP/1.0\r\n")
                                .append("User-Agent: " + PowerDVDAndroidUA + "\r\n")
                                .append("CSeq: 0\r\n")
                                .append("Accept: application/sdp")
                                .append("\r\n")
                                .append("\r\n");

                        OutputStream os = socket.getOutputStream();
                        os.write(sb.toString().getBytes());
                        os.flush();

                        byte[] lines = new byte[512];
                        byte[] line = new byte[128];
                        InputStream is = socket.getInputStream();

                        // The status line is then taken from the line buffer filled by ByteUtil.
                        ByteUtil.readExactly(is, 20, lines, line);
                        int rc = 0;
                        // the status code sits between the first two spaces of the response line
                        String line0 = ByteUtil.readLine(line);
                        // For RTSP/1.0 404 Not Found, idx is 8 and idx2 is 12, so the substring
                        // from 9 to 12 gives 404; with fewer than two spaces rc stays 0.
                        int idx = line0.indexOf(" ");
                        int idx2 = line0.indexOf(" ", idx + 1);
                        if (idx > 0 && idx < idx2) {
                            rc = Integer.parseInt(line0.substring(idx + 1, idx2));
                        }
                        is.close();
                        os.close();
                        socket.close();
                        if (rc == 404)
                            fileNotFound = true;
                    }
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "Fail to play video", e);
                } catch (UnknownHostException e) {
                    Log.e(TAG, "Fail to connect DMS", e);
                    result = 10004; // ERROR_DMS_DISCONNECT
                } catch (InterruptedIOException e) {
                    Log.e(TAG, "Connection time out", e);
                    result = 10006; // ERROR_TIME_OUT
                } catch (SocketException e) {
                    Log.e(TAG, "Fail to connect DMS", e);
                    result = 10004; // ERROR_DMS_DISCONNECT
                } catch (IOException e) {
                    Log.e(TAG, "Fail to play video", e);
                } catch (Exception e) {
                    Log.e(TAG, "Fail to handle error while playback");
                }
                // A 404 from either protocol overrides the earlier result.
                if (fileNotFound)
                    result = 10005; // ERROR_FILE_NOT_FOUND
            }
        } else if ((lowerUrl != null && lowerUrl.indexOf("content://") == 0)) {
            String[] projection = new String[]{
                    MediaStore.MediaColumns.DATA
            };
            Cursor cursor = context.getApplicationContext().getContentResolver()
                    .query(Uri.parse(url), projection, null, null, null);
            // Starts as not found, so a null cursor, an empty cursor or a missing file all yield
            // 10005.
            boolean fileNotFound = true;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    String path;
                    int column_index = cursor.getColumnIndexOrThrow(
                            projection[0]);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                    File file = new File(path);
                    // A path naming a directory also counts as not found.
                    if (!file.isDirectory() && file.exists()) {
                        fileNotFound = false;
                    }
                }
                cursor.close();
            }
            if (fileNotFound) {
                result = 10005; // ERROR_FILE_NOT_FOUND
            }
        }
        return result;
    }

    /**
     * Expects an already lower-cased url; null gives false, and only these four prefixes count as
     * network sources.
     */
    private static boolean isNetworkUrl(String url) {
        return url != null && (url.indexOf("http://") == 0 ||
                url.indexOf("rtsp://") == 0 ||
                url.indexOf("sshttp://") == 0 ||
                url.indexOf("http-cld://") == 0);
    }
}

package com.torletro.util;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.mediadb.MediaDatabase;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decides whether photos and videos are shown in the VR views. A photo is a panorama when its
 * XMP metadata (PanoramaMetadataParser) gives the equirectangular projection, and stereo when its
 * stereo mode is not "mono". A video is a VR video when the media database holds a spherical
 * type above 0 for it, and stereo when that type is 2 (over-under).
 */
public final class VrSupport {
    private static final String TAG = VrSupport.class.getSimpleName();
    /**
     * This includes the closing NUL, making 29 characters that are compared byte for byte against
     * the start of an APP1 segment.
     */
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static final VrInfo NONE = new VrInfo(false, false, false);

    /** The last photo asked about, since the photo player asks again on every draw. */
    private static String lastPath = null;
    private static VrInfo lastInfo = NONE;

    /**
     * The VR widgets need Android 4.4 (API 19) or later.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isEnabled() {
        return isSupported();
    }

    /**
     * Synchronized because lastPath and lastInfo change as a pair. Only the last path is
     * remembered, so alternating two photos parses on every call.
     */
    public static synchronized VrInfo getInfo(String path) {
        // A null path gives NONE without touching the cache.
        if (path == null)
            return NONE;
        if (!path.equals(lastPath)) {
            VrInfo info = NONE;
            PanoramaMetadata meta = PanoramaMetadataParser.parse(readXmp(path));
            // Only equirectangular counts. Any stereo mode other than "mono", including a missing
            // one, marks the photo stereo.
            if (meta != null && "equirectangular".equalsIgnoreCase(meta.projectionType)) {
                info = new VrInfo(true, false, !"mono".equalsIgnoreCase(meta.stereoMode));
            }
            lastPath = path;
            lastInfo = info;
        }
        return lastInfo;
    }

    public static VrInfo getVrInfo(Uri uri) {
        MediaDatabase db = ContentProviderAccessor.getDatabase();
        if (uri == null || uri.getPath() == null || db == null)
            return NONE;
        int type = db.getSphericalType2(uri.getPath());
        return new VrInfo(false, type > 0, type == 2);
    }

    /**
     * Returns the XMP packet of a JPEG file (the APP1 segment that starts with the XMP namespace),
     * or null when the file has none or cannot be read.
     */
    static String readXmp(String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(path));
            if (in.readUnsignedShort() != 0xFFD8)
                return null;
            while (true) {
                int marker = in.readUnsignedShort();
                // Start of scan or end of image: no more metadata segments follow.
                if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00)
                    return null;
                // The length field counts its own two bytes, hence the -2. A field value under 2
                // ends the search.
                int length = in.readUnsignedShort() - 2;
                if (length < 0)
                    return null;
                byte[] data = new byte[length];
                // readFully throws on a truncated file, which reaches the catch and gives null.
                in.readFully(data);
                // Other APP1 segments, such as EXIF, are skipped, and the scan moves on to the
                // next marker.
                if (marker == 0xFFE1 && length > XMP_HEADER.length()
                        && new String(data, 0, XMP_HEADER.length(), "ISO-8859-1").equals(XMP_HEADER)) {
                    return new String(data, XMP_HEADER.length(), length - XMP_HEADER.length(), "UTF-8");
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "readXmp: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

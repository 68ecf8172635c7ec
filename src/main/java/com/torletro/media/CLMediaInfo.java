/*
 * Collects metadata for a media file path into a ContentValues. A native parser, loaded together
 * with its libraries in the static initializer, fills what it can, and an extension lookup then
 * adds mime_type and media_type. Both lookup tables are static maps built once by
 * registerFileTypes during class initialization and only read afterwards, and the public lookup
 * methods use them without calling native code. getExtFromPath turns a path into the lowercase
 * text after its last dot, which is the key into both maps. An unknown extension gives an empty
 * mime string and media type 0.
 */
package com.torletro.media;

import android.content.ContentValues;
import android.util.Log;

import java.util.HashMap;

public final class CLMediaInfo
{
    private static final String TAG = "CLMediaInfo";

    /**
     * Keys parse writes into the ContentValues; the extension lookup uses these names whether or
     * not the native parser also wrote them.
     */
    private static final String MIME_TYPE = "mime_type";
    private static final String MEDIA_TYPE = "media_type";

    /**
     * Codes stored under media_type; getMediaTypeFromExt returns 0 for an unregistered extension,
     * so 0 means unknown and parse skips it.
     */
    private static final int MEDIA_TYPE_VIDEO = 3;
    private static final int MEDIA_TYPE_AUDIO = 2;

    /**
     * Raw HashMap types, so lookups cast values back to String and Integer. extToMimeMap holds
     * only extensions with a non-empty mime type, while extToMediaMap holds every registered
     * extension.
     */
    private static final HashMap extToMimeMap = new HashMap<String, String>();
    private static final HashMap extToMediaMap = new HashMap<String, Integer>();

    static {
        // The native libraries are loaded before the tables are built; if any load fails, class
        // initialization fails with it, and even the table-only lookups become unusable.
        System.loadLibrary("fribidi");
        System.loadLibrary("av");
        System.loadLibrary("clmf_jni");
        registerFileTypes();
    }

    /**
     * Implemented in the loaded native library; fills values in place for the given path.
     */
    private static native void parseByFFmpeg(String path, ContentValues values);

    /**
     * Convenience form that collects into a new ContentValues and returns it, never null.
     */
    public static ContentValues parse(String path){
        ContentValues values = new ContentValues();
        parse(path, values);
        return values;
    }

    /**
     * Runs the native parser first and the extension lookup second, so the extension result
     * replaces any native value for mime_type and media_type. Example: "/sdcard/Music/Song.FLAC"
     * gets "audio/flac" and MEDIA_TYPE_AUDIO; "clip.264" gets only MEDIA_TYPE_VIDEO because its
     * mime entry is empty; "notes.txt" gets neither.
     */
    public static void parse(String path, ContentValues values){
        Log.d(TAG, "path for parsing: " + path);

        long start = System.nanoTime();

        // Only Exception subclasses from the native call are swallowed, so a partial result still
        // receives the extension-based keys; an Error still propagates.
        try {
            parseByFFmpeg(path, values);
        } catch (Exception exception) {
            // ignore; the extension-based values below are still filled in
        }

        // A null path makes getExtFromPath throw NullPointerException.
        String ext = getExtFromPath(path);
        Log.d(TAG, "ext: " + ext);
        String mime_type = getMimeTypeFromExt(ext);
        int type = getMediaTypeFromExt(ext);

        // Empty means no mime type is registered for the extension; put is skipped, so any native
        // value for this key remains.
        if (!mime_type.isEmpty()) {
            values.put(MIME_TYPE, mime_type);
            Log.d(TAG, MIME_TYPE + ": " + mime_type);
        }
        if (type > 0) {
            values.put(MEDIA_TYPE, type);
            Log.d(TAG, MEDIA_TYPE + ": " + type);
        }

        long end = System.nanoTime();
        // The elapsed time covers both steps, and integer division truncates it: 2750000 ns is
        // logged as 2 ms.
        Log.d(TAG, "parsing use " + (end - start) / 1000000 + " ms");
    }

    /**
     * Applies the same lowercasing rule as parse, so "A.MP4" and "a.mp4" both give "video/mp4"; no
     * native parsing happens.
     */
    public static String getMimeTypeFromPath(String path) {
        String ext = getExtFromPath(path);
        return getMimeTypeFromExt(ext);
    }

    /**
     * Case-sensitive, because keys are stored in lowercase: "MP4" returns "" while "mp4" returns
     * "video/mp4". A miss, including a null ext, yields "" rather than null.
     */
    public static String getMimeTypeFromExt(String ext){
        if (extToMimeMap.containsKey(ext)) {
            return (String) extToMimeMap.get(ext);
        } else {
            return "";
        }
    }

    /**
     * Returns 0 for a path with no registered extension, such as "readme.txt" or a name with no
     * dot.
     */
    public static int getMediaTypeFromPath(String path) {
        String ext = getExtFromPath(path);
        return getMediaTypeFromExt(ext);
    }

    /**
     * Starts from 0 and replaces it only on a hit, so callers see MEDIA_TYPE_AUDIO,
     * MEDIA_TYPE_VIDEO or 0.
     */
    public static int getMediaTypeFromExt(String ext) {
        Integer type = new Integer(0);
        if (extToMediaMap.containsKey(ext)) {
            type = (Integer) extToMediaMap.get(ext);
        }
        return type;
    }

    /**
     * Returns the lowercase text after the last dot. Example: in "/sdcard/Movies/Clip.MKV" the
     * last dot comes before "MKV", giving "mkv".
     */
    private static String getExtFromPath(String path)
    {
        String ext = "";
        int i = path.lastIndexOf('.');

        // i > 0 also rejects a dot at index 0, so ".mp4" gives ""; a trailing dot, as in "clip.",
        // gives "" through substring.
        if (i > 0)
            ext = path.substring(i + 1).toLowerCase();

        return ext;
    }

    /**
     * An empty mime_type keeps the extension out of extToMimeMap, but its media type is always
     * stored. Registering the same ext again replaces its media type, and replaces its mime type
     * only when the new one is non-empty.
     */
    private static void addFileType(String ext,String mime_type, int media_type)
    {
        if(!mime_type.isEmpty())
            extToMimeMap.put(ext,mime_type);
        extToMediaMap.put(ext, media_type);
    }

    /**
     * Called once from the static initializer; every key is lowercase so getExtFromPath output can
     * match it.
     */
    private static void registerFileTypes()
    {
        //AUDIO
        addFileType("aa","audio/audible", MEDIA_TYPE_AUDIO);
        addFileType("aac","audio/aac", MEDIA_TYPE_AUDIO);
        addFileType("aax","audio/vnd.audible.aax", MEDIA_TYPE_AUDIO);
        addFileType("ac3","audio/ac3", MEDIA_TYPE_AUDIO);
        addFileType("adp","audio/adpcm",MEDIA_TYPE_AUDIO);
        addFileType("adt","audio/vnd.dlna.adts",MEDIA_TYPE_AUDIO);
        addFileType("adts","audio/aac",MEDIA_TYPE_AUDIO);
        addFileType("aif","audio/x-aiff",MEDIA_TYPE_AUDIO);
        addFileType("aifc","audio/x-aiff",MEDIA_TYPE_AUDIO);
        addFileType("aiff","audio/x-aiff",MEDIA_TYPE_AUDIO);
        addFileType("amr","audio/amr",MEDIA_TYPE_AUDIO);
        addFileType("ape","audio/x-monkeys-audio", MEDIA_TYPE_AUDIO);
        addFileType("au","audio/basic",MEDIA_TYPE_AUDIO);
        addFileType("awb","audio/amr-wb",MEDIA_TYPE_AUDIO);
        addFileType("caf","audio/x-caf", MEDIA_TYPE_AUDIO);
        addFileType("cdda","audio/x-aiff",MEDIA_TYPE_AUDIO);
        addFileType("dra","audio/vnd.dra", MEDIA_TYPE_AUDIO);
        // dff and dsf have no mime type, so mime lookups return "" for them while media_type still
        // reports MEDIA_TYPE_AUDIO.
        addFileType("dff","", MEDIA_TYPE_AUDIO);
        addFileType("dsf","", MEDIA_TYPE_AUDIO);
        addFileType("dts","audio/vnd.dts",MEDIA_TYPE_AUDIO);
        addFileType("dtshd","audio/vnd.dts.hd",MEDIA_TYPE_AUDIO);
        addFileType("ecelp4800","audio/vnd.nuera.ecelp4800", MEDIA_TYPE_AUDIO);
        addFileType("ecelp7470","audio/vnd.nuera.ecelp7470", MEDIA_TYPE_AUDIO);
        addFileType("ecelp9600","audio/vnd.nuera.ecelp9600", MEDIA_TYPE_AUDIO);
        addFileType("eol","audio/vnd.digital-winds", MEDIA_TYPE_AUDIO);
        addFileType("flac","audio/flac", MEDIA_TYPE_AUDIO);
        addFileType("funk","audio/make",MEDIA_TYPE_AUDIO);
        addFileType("gsd","audio/x-gsm",MEDIA_TYPE_AUDIO);
        addFileType("gsm","audio/x-gsm",MEDIA_TYPE_AUDIO);
        addFileType("imy","audio/imelody", MEDIA_TYPE_AUDIO);
        addFileType("it","audio/it", MEDIA_TYPE_AUDIO);
        addFileType("jam","audio/x-jam", MEDIA_TYPE_AUDIO);
        addFileType("kar","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("la","audio/x-nspaudio",MEDIA_TYPE_AUDIO);
        addFileType("lam","audio/x-liveaudio",MEDIA_TYPE_AUDIO);
        addFileType("lma","audio/x-nspaudio",MEDIA_TYPE_AUDIO);
        addFileType("lvp","audio/vnd.lucent.voice",MEDIA_TYPE_AUDIO);
        addFileType("m2a","audio/mpeg",MEDIA_TYPE_AUDIO);
        addFileType("m3u","audio/x-mpegurl",MEDIA_TYPE_AUDIO);
        addFileType("m3u8","audio/x-mpegurl",MEDIA_TYPE_AUDIO);
        addFileType("m4a","audio/mp4",MEDIA_TYPE_AUDIO);
        addFileType("m4b","audio/mp4",MEDIA_TYPE_AUDIO);
        addFileType("m4p","audio/mp4",MEDIA_TYPE_AUDIO);
        addFileType("m4r","audio/mp4",MEDIA_TYPE_AUDIO);
        addFileType("mid","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("midi","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("mka","audio/x-matroska",MEDIA_TYPE_AUDIO);
        addFileType("mp2","audio/mpeg",MEDIA_TYPE_AUDIO);
        addFileType("mp3","audio/mpeg",MEDIA_TYPE_AUDIO);
        addFileType("mp4a","audio/mp4",MEDIA_TYPE_AUDIO);
        addFileType("mpa","audio/mpeg",MEDIA_TYPE_AUDIO);
        addFileType("mpga","audio/mpeg",MEDIA_TYPE_AUDIO);
        addFileType("mxmf","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("my","audio/make",MEDIA_TYPE_AUDIO);
        addFileType("ogg","audio/ogg",MEDIA_TYPE_AUDIO);
        addFileType("oga","audio/ogg",MEDIA_TYPE_AUDIO);
        addFileType("ota","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("pfunk","audio/make",MEDIA_TYPE_AUDIO);
        addFileType("pls","audio/x-scpls",MEDIA_TYPE_AUDIO);
        addFileType("pya","audio/vnd.ms-playready.media.pya", MEDIA_TYPE_AUDIO);
        addFileType("qcp","audio/vnd.qcelp", MEDIA_TYPE_AUDIO);
        addFileType("ra","audio/x-pn-realaudio",MEDIA_TYPE_AUDIO);
        addFileType("ram","audio/x-pn-realaudio",MEDIA_TYPE_AUDIO);
        addFileType("rip","audio/vnd.rip", MEDIA_TYPE_AUDIO);
        addFileType("rmi","audio/midi",MEDIA_TYPE_AUDIO);
        addFileType("rmm","audio/x-pn-realaudio",MEDIA_TYPE_AUDIO);
        addFileType("rmp","audio/x-pn-realaudio-plugin",MEDIA_TYPE_AUDIO);
        addFileType("rpm","audio/x-pn-realaudio-plugin",MEDIA_TYPE_AUDIO);
        addFileType("rtttl","audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("rtx","audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("s3m","audio/s3m", MEDIA_TYPE_AUDIO);
        addFileType("ad2","audio/x-sd2",MEDIA_TYPE_AUDIO);
        addFileType("sid","audio/x-psid", MEDIA_TYPE_AUDIO);
        addFileType("smd","audio/x-smd",MEDIA_TYPE_AUDIO);
        addFileType("smf","audio/sp-midi",MEDIA_TYPE_AUDIO);
        addFileType("smx","audio/x-smd",MEDIA_TYPE_AUDIO);
        addFileType("smz","audio/x-smd",MEDIA_TYPE_AUDIO);
        addFileType("snd","audio/basic",MEDIA_TYPE_AUDIO);
        addFileType("tsi","audio/tsp-audio", MEDIA_TYPE_AUDIO);
        addFileType("tsp","audio/tsplayer", MEDIA_TYPE_AUDIO);
        addFileType("uva","audio/vnd.dece.audio", MEDIA_TYPE_AUDIO);
        addFileType("voc","audio/x-voc",MEDIA_TYPE_AUDIO);
        addFileType("vox","audio/voxware", MEDIA_TYPE_AUDIO);
        addFileType("vqe","audio/x-twinvq-plugin",MEDIA_TYPE_AUDIO);
        addFileType("vql","audio/x-twinvq-plugin",MEDIA_TYPE_AUDIO);
        addFileType("vqf","audio/x-twinvq",MEDIA_TYPE_AUDIO);
        addFileType("wav","audio/x-wav",MEDIA_TYPE_AUDIO);
        addFileType("wave","audio/x-wav",MEDIA_TYPE_AUDIO);
        addFileType("wax","audio/x-ms-wax",MEDIA_TYPE_AUDIO);
        addFileType("weba","audio/webm", MEDIA_TYPE_AUDIO);
        addFileType("wma","audio/x-ms-wma",MEDIA_TYPE_AUDIO);
        addFileType("xm","audio/xm", MEDIA_TYPE_AUDIO);
        addFileType("xmf","audio/midi",MEDIA_TYPE_AUDIO);

        //VIDEO
        addFileType("264","", MEDIA_TYPE_VIDEO);
        // Like the entry above, these raw stream extensions register no mime type, so parse sets
        // only media_type for them.
        addFileType("265","", MEDIA_TYPE_VIDEO);
        addFileType("26l","", MEDIA_TYPE_VIDEO);
        addFileType("3g2","video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("3gp","video/3gpp", MEDIA_TYPE_VIDEO);
        addFileType("3gp2","video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("3gpp","video/3gpp", MEDIA_TYPE_VIDEO);
        addFileType("3gpp2","video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("afl","video/animaflex", MEDIA_TYPE_VIDEO);
        addFileType("asf","video/x-ms-asf",MEDIA_TYPE_VIDEO);
        addFileType("asr","video/x-ms-asf",MEDIA_TYPE_VIDEO);
        addFileType("asx","video/x-ms-asf",MEDIA_TYPE_VIDEO);
        addFileType("avc","", MEDIA_TYPE_VIDEO);
        addFileType("avi","video/avi", MEDIA_TYPE_VIDEO);
        addFileType("avs","video/avs-video", MEDIA_TYPE_VIDEO);
        addFileType("dat","", MEDIA_TYPE_VIDEO);
        addFileType("dif","video/x-dv",MEDIA_TYPE_VIDEO);
        addFileType("div","", MEDIA_TYPE_VIDEO);
        addFileType("divx","", MEDIA_TYPE_VIDEO);
        addFileType("dl","video/x-dl",MEDIA_TYPE_VIDEO);
        addFileType("dv","video/x-dv",MEDIA_TYPE_VIDEO);
        addFileType("dvr-ms","", MEDIA_TYPE_VIDEO);
        addFileType("f4v","video/x-f4v", MEDIA_TYPE_VIDEO);
        addFileType("fli","video/x-fli",MEDIA_TYPE_VIDEO);
        addFileType("flv","video/x-flv",MEDIA_TYPE_VIDEO);
        addFileType("fvt","video/vnd.fvt", MEDIA_TYPE_VIDEO);
        addFileType("gl","video/x-gl",MEDIA_TYPE_VIDEO);
        addFileType("h261","", MEDIA_TYPE_VIDEO);
        addFileType("h263","", MEDIA_TYPE_VIDEO);
        addFileType("h264","", MEDIA_TYPE_VIDEO);
        addFileType("h265","", MEDIA_TYPE_VIDEO);
        addFileType("hevc","", MEDIA_TYPE_VIDEO);
        addFileType("isu","video/x-isvideo",MEDIA_TYPE_VIDEO);
        addFileType("jpgv","video/jpeg", MEDIA_TYPE_VIDEO);
        addFileType("jpm","video/jpm", MEDIA_TYPE_VIDEO);
        addFileType("jsv","", MEDIA_TYPE_VIDEO);
        addFileType("jvt","", MEDIA_TYPE_VIDEO);
        addFileType("lsf","video/x-la-asf",MEDIA_TYPE_VIDEO);
        addFileType("lsx","video/x-la-asf",MEDIA_TYPE_VIDEO);
        addFileType("m1v","video/mpeg",MEDIA_TYPE_VIDEO);
        addFileType("m2p","", MEDIA_TYPE_VIDEO);
        addFileType("m2t","video/mp2t",MEDIA_TYPE_VIDEO);
        addFileType("m2ts","video/mp2t",MEDIA_TYPE_VIDEO);
        addFileType("m2v","video/mpeg",MEDIA_TYPE_VIDEO);
        addFileType("m4v","video/mp4",MEDIA_TYPE_VIDEO);
        addFileType("mj2","video/mj2",MEDIA_TYPE_VIDEO);
        addFileType("mjpg","video/x-motion-jpeg",MEDIA_TYPE_VIDEO);
        addFileType("mkv","video/x-matroska",MEDIA_TYPE_VIDEO);
        addFileType("mod","", MEDIA_TYPE_VIDEO);
        addFileType("moov","video/quicktime",MEDIA_TYPE_VIDEO);
        addFileType("mov","video/quicktime",MEDIA_TYPE_VIDEO);
        addFileType("movie","video/x-sgi-movie",MEDIA_TYPE_VIDEO);
        addFileType("mp2v","video/x-mpeg2",MEDIA_TYPE_VIDEO);
        addFileType("mp4","video/mp4",MEDIA_TYPE_VIDEO);
        addFileType("mp4v","video/mp4",MEDIA_TYPE_VIDEO);
        addFileType("mpe","video/mpeg",MEDIA_TYPE_VIDEO);
        addFileType("mpeg","video/mpeg",MEDIA_TYPE_VIDEO);
        addFileType("mpg","video/mpeg",MEDIA_TYPE_VIDEO);
        addFileType("mpv","", MEDIA_TYPE_VIDEO);
        addFileType("mpv2","video/x-mpeg2",MEDIA_TYPE_VIDEO);
        addFileType("mqv","video/quicktime",MEDIA_TYPE_VIDEO);
        addFileType("mts","video/mp2t",MEDIA_TYPE_VIDEO);
        addFileType("mv","video/x-sgi-movie",MEDIA_TYPE_VIDEO);
        addFileType("mxu","video/vnd.mpegurl", MEDIA_TYPE_VIDEO);
        addFileType("nsc","video/x-ms-asf",MEDIA_TYPE_VIDEO);
        addFileType("ogv","video/ogg",MEDIA_TYPE_VIDEO);
        addFileType("pyv","video/vnd.ms-playready.media.pyv", MEDIA_TYPE_VIDEO);
        addFileType("qt","video/quicktime",MEDIA_TYPE_VIDEO);
        addFileType("qtc","video/x-qtc",MEDIA_TYPE_VIDEO);
        addFileType("rm","application/vnd.rn-realmedia", MEDIA_TYPE_VIDEO);
        addFileType("rmvb","application/vnd.rn-realmedia-vbr", MEDIA_TYPE_VIDEO);
        addFileType("rv","video/vnd.rn-realvideo", MEDIA_TYPE_VIDEO);
        addFileType("scm","video/x-scm",MEDIA_TYPE_VIDEO);
        addFileType("tod","", MEDIA_TYPE_VIDEO);
        addFileType("tp","", MEDIA_TYPE_VIDEO);
        addFileType("tpd","", MEDIA_TYPE_VIDEO);
        addFileType("trp","", MEDIA_TYPE_VIDEO);
        // Only the suffix after the last dot is looked up, so "show.part1.ts" resolves to
        // "video/mp2t".
        addFileType("ts","video/mp2t",MEDIA_TYPE_VIDEO);
        addFileType("tts","video/mp2t",MEDIA_TYPE_VIDEO);
        addFileType("uvh","video/vnd.dece.hd", MEDIA_TYPE_VIDEO);
        addFileType("uvm","video/vnd.dece.mobile", MEDIA_TYPE_VIDEO);
        addFileType("uvp","video/vnd.dece.pd", MEDIA_TYPE_VIDEO);
        addFileType("uvs","video/vnd.dece.sd", MEDIA_TYPE_VIDEO);
        addFileType("uvu","video/vnd.uvvu.mp4", MEDIA_TYPE_VIDEO);
        addFileType("uvv","video/vnd.dece.video", MEDIA_TYPE_VIDEO);
        addFileType("vc1","", MEDIA_TYPE_VIDEO);
        addFileType("vdo","video/vdo", MEDIA_TYPE_VIDEO);
        addFileType("viv","video/vnd.vivo", MEDIA_TYPE_VIDEO);
        addFileType("vivo","video/vnd.vivo", MEDIA_TYPE_VIDEO);
        addFileType("vob","video/dvd", MEDIA_TYPE_VIDEO);
        addFileType("vos","video/vosaic", MEDIA_TYPE_VIDEO);
        addFileType("vro","", MEDIA_TYPE_VIDEO);
        addFileType("webm","video/webm", MEDIA_TYPE_VIDEO);
        addFileType("wm","video/x-ms-wm",MEDIA_TYPE_VIDEO);
        addFileType("wmp","video/x-ms-wmp",MEDIA_TYPE_VIDEO);
        addFileType("wmv","video/x-ms-wmv",MEDIA_TYPE_VIDEO);
        addFileType("wmx","video/x-ms-wmx",MEDIA_TYPE_VIDEO);
        addFileType("wtv","", MEDIA_TYPE_VIDEO);
        addFileType("wvx","video/x-ms-wvx",MEDIA_TYPE_VIDEO);
        addFileType("xdr","video/x-amt-demorun", MEDIA_TYPE_VIDEO);
        // New entries belong in this method so they exist before any lookup, and they must be
        // lowercase to be found through the path-based methods.
        addFileType("xsr","video/x-amt-showrun", MEDIA_TYPE_VIDEO);
    }
}

// Stand-in for the maker's media cloud, as mediacloud.MediaCloudClient and its tasks, the sign-in
// page of mediacloud.auth.SignInActivity, spark.upload.PartUploader and spark.download call it.
// Every account keeps its items (files, folders, playlists) with a revision per change; the
// answers are computed from that store. Sign-in accepts any account named on the page and never
// checks a password.
package com.torletro.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every account, sign-in credential, session, pending upload and stored byte in this
 * object's maps, so nothing outlasts the object. handle routes each /cloud/ path: part uploads,
 * content downloads, the sign-in page and thumbnails have their own handlers, and every other API
 * is answered by answer under this object's lock. Creating, updating, deleting or completing an
 * item calls touch, which raises the account's latestRevision and stamps the item with it, so
 * heartbeat and changes can report items by revision. An upload is opened by uploadFile, filled by
 * PUT part requests, and stored only by complete, which joins parts 1 to totalParts.
 */
public final class CloudService {

    /** The client-side API names of mediacloud.ApiEndpoint that this server answers. */
    private static final String[] API_NAMES = {
        "init", "signInUrl", "authorize", "signOut", "userInfo", "accountInfo", "heartbeat",
        "changes", "folders", "thumbnail", "metadata", "createFolder", "updateFolder",
        "updateMetadata", "uploadFile", "downloadFile", "delete", "checkUploadStorage"
    };

    // error codes of mediacloud.CloudError
    static final int INVALID_ACCESS_TOKEN = 101, INVALID_EMAIL_FORMAT = 102, ARGUMENT_REQUIRED = 106,
        PATH_NOT_EXISTED = 202, STORAGE_EXCEEDED = 204, PATH_EXISTED = 205,
        FOLDER_DELETED_FAIL_CONTENTS = 207, UPLOAD_FAIL_PATH_EXISTED = 208,
        UPLOAD_FAIL_ID_NOT_EXISTED = 213, UPLOAD_FAIL_TOTAL_PART_NOT_MATCH = 216,
        UPLOAD_FAIL_PART_MISSED = 217, INVALID_ARGUMENT = 901, API_UNSUPPORTED = 902;

    static final class Account {
        int userId;
        String email;
        int latestRevision;
        int startRevision;
        int purgeTo;
        /** Lower-cased path -> item; deleted items stay (action "delete") until purged. */
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
    }

    static final class Item {
        String path;
        int revision;
        boolean deleted;
        String mediaType;
        String mimeType;
        JSONObject tags = new JSONObject();
        long size;
        String md5;
        long clientModified;
        long modified;
        byte[] content;
        /** Key of the download URL; a new one for each stored content. */
        String contentKey;
    }

    static final class Upload {
        String id;
        Account account;
        String path;
        long clientModified;
        String mediaType;
        JSONObject tags;
        int totalParts;
        long size;
        final TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1001;
    private final Map<String, Account> accounts = new HashMap<String, Account>();      // by lower-cased email
    private final Map<String, Account> signInCodes = new HashMap<String, Account>();   // one-time credentials of the page
    private final Map<String, Account> sessions = new HashMap<String, Account>();      // access tokens issued by authorize
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, Item> contents = new HashMap<String, Item>();            // by contentKey
    private int heartbeatInterval = 300;
    private long quota = 5L * 1024 * 1024 * 1024;
    private volatile long transferDelayMillis = 0;

    CloudService(StubServer server) {
        this.server = server;
    }

    // -- settings and state for tests --

    /** The sign-in page's work: accepts the account (creating it at first use) and returns the
     *  one-time credential that the page reports in its title. */
    public synchronized String signIn(String email) {
        String key = email.toLowerCase(Locale.US);
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account();
            account.userId = nextUserId++;
            account.email = email;
            accounts.put(key, account);
        }
        String code = newKey();
        signInCodes.put(code, account);
        return code;
    }

    /** Revokes every access token of the account, as an expired session. */
    public synchronized void expireSessions(String email) {
        for (Iterator<Account> it = sessions.values().iterator(); it.hasNext();) {
            if (it.next().email.equalsIgnoreCase(email))
                it.remove();
        }
    }

    /** Drops the account's deleted items from its history; purgeTo becomes the latest revision. */
    public synchronized void purgeDeleted(String email) {
        Account account = accounts.get(email.toLowerCase(Locale.US));
        if (account == null)
            return;
        for (Iterator<Item> it = account.items.values().iterator(); it.hasNext();) {
            if (it.next().deleted)
                it.remove();
        }
        account.purgeTo = account.latestRevision;
    }

    public synchronized void setHeartbeatInterval(int seconds) {
        heartbeatInterval = seconds;
    }

    public synchronized void setQuota(long bytes) {
        quota = bytes;
    }

    /** Pause after each 64 KB of a download or thumbnail, to keep a transfer running a while. */
    public void setTransferDelayMillis(long millis) {
        transferDelayMillis = millis;
    }

    /** The account's paths that are not deleted, in the order they were first stored. */
    public synchronized List<String> livePaths(String email) {
        List<String> paths = new ArrayList<String>();
        Account account = accounts.get(email.toLowerCase(Locale.US));
        if (account != null) {
            for (Item item : account.items.values()) {
                if (!item.deleted)
                    paths.add(item.path);
            }
        }
        return paths;
    }

    /** The stored bytes of a file, or null. */
    public synchronized byte[] content(String email, String path) {
        Account account = accounts.get(email.toLowerCase(Locale.US));
        Item item = account == null ? null : live(account, path);
        return item == null ? null : item.content;
    }

    // -- dispatch --

    void handle(StubServer.Request req) throws Exception {
        String name = req.path.substring("/cloud/".length());
        if (name.startsWith("upload/")) {
            handleUploadSession(req, name.split("/"));
            return;
        }
        if (name.startsWith("content/") && "GET".equals(req.method)) {
            Item item;
            synchronized (this) {
                item = contents.get(name.substring("content/".length()));
            }
            sendContent(req, item, false);
            return;
        }
        if (name.equals("signInUrl")) {
            signInPage(req);
            return;
        }
        if (name.equals("thumbnail")) {
            thumbnail(req);
            return;
        }
        JSONObject answer;
        synchronized (this) {
            answer = answer(name, req);
        }
        StubServer.sendJson(req.exchange, 200, answer);
    }

    private JSONObject answer(String name, StubServer.Request req) throws JSONException {
        if (name.equals("init"))
            return init(req);
        if (name.equals("authorize"))
            return authorize(req);
        Account account = sessions.get(String.valueOf(req.param("accessToken")));
        boolean known = false;
        for (String api : API_NAMES)
            known |= api.equals(name);
        if (!known)
            return StubServer.error(API_UNSUPPORTED, "Unsupported API: " + name);
        if (account == null)
            return StubServer.error(INVALID_ACCESS_TOKEN, "Invalid access token");
        switch (name) {
            case "signOut":
                sessions.remove(req.param("accessToken"));
                return ok();
            case "userInfo":
            case "accountInfo":
                return ok().put("userId", account.userId).put("email", account.email)
                        .put("usedSpace", used(account)).put("totalSpace", quota);
            case "checkUploadStorage":
                return checkStorage(account, longParam(req, "size", 0));
            case "heartbeat":
                return heartbeat(account, (int) longParam(req, "revision", 0));
            case "changes":
                return changes(account, req);
            case "folders":
                return folders(account, req.param("path"));
            case "metadata":
                return metadata(account, req.params("path"));
            case "createFolder":
                return createFolder(account, req);
            case "updateFolder":
            case "updateMetadata":
                return updateMetadata(account, req);
            case "uploadFile":
                return uploadFile(account, req);
            case "downloadFile":
                return downloadFile(account, req.param("path"));
            case "delete":
                return delete(account, req.param("path"), "true".equals(req.param("recursive")));
            default:
                return StubServer.error(API_UNSUPPORTED, "Unsupported API: " + name);
        }
    }

    // -- init and sign-in --

    private JSONObject apiMap() throws JSONException {
        JSONObject map = new JSONObject();
        for (String api : API_NAMES)
            map.put(api, server.url("/cloud/" + api));
        return map;
    }

    private JSONObject init(StubServer.Request req) throws JSONException {
        String apiVersion = req.param("apiVersion");
        if (apiVersion != null && !apiVersion.equals("1.0"))
            return StubServer.error(API_UNSUPPORTED, "API version " + apiVersion + " is not supported");
        JSONObject json = apiMap();
        json.put("status", "success");
        return json;
    }

    private void signInPage(StubServer.Request req) throws IOException {
        String email = req.param("email");
        String message = "";
        if ("POST".equals(req.method)) {
            if (email != null && email.indexOf('@') > 0) {
                String code = signIn(email.trim());
                StubServer.sendHtml(req.exchange, "<html><head><title>Login Success&amp;" + code
                        + "</title></head><body><p>Signed in as " + escape(email) + "</p></body></html>");
                return;
            }
            message = "<p>Please enter a valid e-mail address.</p>";
        }
        StubServer.sendHtml(req.exchange, "<html><head><title>Sign In</title></head><body>" + message
                + "<form method=\"post\" action=\"/cloud/signInUrl\">"
                + "<input type=\"email\" name=\"email\"/><input type=\"password\" name=\"password\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private JSONObject authorize(StubServer.Request req) throws JSONException {
        String token = req.param("accessToken");
        if (token == null || token.isEmpty())
            return StubServer.error(ARGUMENT_REQUIRED, "accessToken is required");
        Account account = signInCodes.remove(token);
        if (account != null) {
            token = newKey();
            sessions.put(token, account);
        } else {
            account = sessions.get(token);
        }
        if (account == null)
            return StubServer.error(INVALID_ACCESS_TOKEN, "Invalid access token");
        return ok().put("accessToken", token).put("userId", account.userId).put("email", account.email)
                .put("heartbeatInterval", heartbeatInterval).put("api", apiMap());
    }

    // -- revisions --

    private JSONObject heartbeat(Account account, int revision) throws JSONException {
        return ok().put("hasChanged", revision < account.latestRevision)
                .put("latestRevision", account.latestRevision)
                .put("startRevision", account.startRevision)
                .put("purgeTo", account.purgeTo);
    }

    private JSONObject changes(Account account, StubServer.Request req) throws JSONException {
        int from = (int) longParam(req, "revisionFrom", 0);
        int to = (int) longParam(req, "revisionTo", account.latestRevision);
        int pageSize = (int) longParam(req, "pageSize", 400);
        int pageIndex = (int) Math.max(1, longParam(req, "pageIndex", 1));
        List<Item> range = new ArrayList<Item>();
        for (Item item : account.items.values()) {
            if (item.revision > from && item.revision <= to)
                range.add(item);
        }
        Collections.sort(range, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Integer.compare(a.revision, b.revision);
            }
        });
        JSONArray contents = new JSONArray();
        int first = pageSize > 0 ? (pageIndex - 1) * pageSize : 0;
        int end = pageSize > 0 ? Math.min(range.size(), first + pageSize) : range.size();
        for (int i = first; i < end; i++)
            contents.put(toJson(range.get(i)));
        return ok().put("contents", contents).put("totalSize", range.size())
                .put("pageIndex", pageIndex).put("pageSize", pageSize)
                .put("latestRevision", account.latestRevision)
                .put("startRevision", account.startRevision)
                .put("purgeTo", account.purgeTo);
    }

    // -- items --

    private JSONObject folders(Account account, String under) throws JSONException {
        JSONArray contents = new JSONArray();
        for (Item item : account.items.values()) {
            if (!item.deleted && isFolder(item.path)
                    && (under == null || item.path.toLowerCase(Locale.US).startsWith(under.toLowerCase(Locale.US))))
                contents.put(toJson(item));
        }
        return ok().put("contents", contents).put("totalSize", contents.length());
    }

    private JSONObject metadata(Account account, List<String> paths) throws JSONException {
        if (paths.isEmpty())
            return StubServer.error(ARGUMENT_REQUIRED, "path is required");
        JSONArray contents = new JSONArray();
        for (String path : paths) {
            Item item = live(account, path);
            if (item != null)
                contents.put(toJson(item));
        }
        return ok().put("contents", contents).put("totalSize", contents.length());
    }

    private JSONObject createFolder(Account account, StubServer.Request req) throws JSONException {
        String path = req.param("path");
        if (path == null || path.isEmpty())
            return StubServer.error(ARGUMENT_REQUIRED, "path is required");
        if (live(account, path) != null)
            return StubServer.error(PATH_EXISTED, "Path [" + path + "] exists");
        JSONObject tags = tags(req);
        if (tags == null)
            return StubServer.error(INVALID_ARGUMENT, "tags is not a JSON object");
        Item item = store(account, path);
        item.mediaType = req.param("mediaType");
        item.tags = tags;
        item.clientModified = longParam(req, "clientModified", 0);
        touch(account, item);
        return merge(ok(), toJson(item));
    }

    private JSONObject updateMetadata(Account account, StubServer.Request req) throws JSONException {
        Item item = live(account, req.param("path"));
        if (item == null)
            return StubServer.error(PATH_NOT_EXISTED, "Path [" + req.param("path") + "] doesn't exist");
        JSONObject tags = tags(req);
        if (tags == null)
            return StubServer.error(INVALID_ARGUMENT, "tags is not a JSON object");
        item.tags = tags;
        item.clientModified = longParam(req, "clientModified", item.clientModified);
        touch(account, item);
        return merge(ok(), toJson(item));
    }

    private JSONObject delete(Account account, String path, boolean recursive) throws JSONException {
        Item item = live(account, path);
        if (item == null)
            return StubServer.error(PATH_NOT_EXISTED, "Path [" + path + "] doesn't exist");
        List<Item> gone = new ArrayList<Item>();
        gone.add(item);
        if (isFolder(item.path)) {
            for (Item child : account.items.values()) {
                if (child != item && !child.deleted
                        && child.path.toLowerCase(Locale.US).startsWith(item.path.toLowerCase(Locale.US)))
                    gone.add(child);
            }
            if (gone.size() > 1 && !recursive)
                return StubServer.error(FOLDER_DELETED_FAIL_CONTENTS, "Folder [" + path + "] is not empty");
        }
        for (Item g : gone) {
            g.deleted = true;
            if (g.contentKey != null)
                contents.remove(g.contentKey);
            g.content = null;
            g.contentKey = null;
            touch(account, g);
        }
        return ok();
    }

    private JSONObject checkStorage(Account account, long size) throws JSONException {
        long used = used(account);
        if (size > quota - used)
            return StubServer.error(STORAGE_EXCEEDED, "Storage exceeded");
        return ok().put("totalSpace", quota).put("usedSpace", used).put("freeSpace", quota - used);
    }

    // -- uploads in parts --

    private JSONObject uploadFile(Account account, StubServer.Request req) throws JSONException {
        String path = req.param("path");
        int totalParts = (int) longParam(req, "totalPartAmount", 0);
        if (path == null || path.isEmpty() || totalParts < 1 || req.param("mediaType") == null)
            return StubServer.error(ARGUMENT_REQUIRED, "path, mediaType and totalPartAmount are required");
        if (live(account, path) != null)
            return StubServer.error(UPLOAD_FAIL_PATH_EXISTED, "Path [" + path + "] exists");
        JSONObject tags = tags(req);
        if (tags == null)
            return StubServer.error(INVALID_ARGUMENT, "tags is not a JSON object");
        long size = longParam(req, "size", 0);
        if (size > quota - used(account))
            return StubServer.error(STORAGE_EXCEEDED, "Storage exceeded");
        Upload upload = new Upload();
        upload.id = newKey();
        upload.account = account;
        upload.path = path;
        upload.clientModified = longParam(req, "clientModified", 0);
        upload.mediaType = req.param("mediaType");
        upload.tags = tags;
        upload.totalParts = totalParts;
        upload.size = size;
        uploads.put(upload.id, upload);

        String base = server.url("/cloud/upload/" + upload.id);
        JSONObject parts = new JSONObject();
        for (int i = 1; i <= totalParts; i++)
            parts.put(String.valueOf(i), base + "/part/" + i);
        JSONObject urls = new JSONObject().put("uploads", parts).put("list", base + "/list")
                .put("complete", base + "/complete").put("abort", base + "/abort");
        return ok().put("uploadId", upload.id).put("path", path).put("URL", urls);
    }

    /** /cloud/upload/{id}/part/{n} (PUT), /cloud/upload/{id}/list|complete|abort (POST). */
    private void handleUploadSession(StubServer.Request req, String[] segments) throws Exception {
        JSONObject answer;
        synchronized (this) {
            Upload upload = segments.length > 2 ? uploads.get(segments[1]) : null;
            String action = segments.length > 2 ? segments[2] : "";
            if (action.equals("part") && "PUT".equals(req.method)) {
                int part = segments.length > 3 ? (int) parseLong(segments[3], 0) : 0;
                if (upload == null) {
                    StubServer.sendJson(req.exchange, 404, StubServer.error(UPLOAD_FAIL_ID_NOT_EXISTED, "Upload doesn't exist"));
                } else if (part < 1 || part > upload.totalParts) {
                    StubServer.sendJson(req.exchange, 400, StubServer.error(INVALID_ARGUMENT, "No part " + part));
                } else {
                    upload.parts.put(part, req.body);
                    req.exchange.getResponseHeaders().set("ETag", "\"" + md5(req.body) + "\"");
                    StubServer.sendJson(req.exchange, 200, ok().put("part", part));
                }
                return;
            }
            Account account = sessions.get(String.valueOf(req.param("accessToken")));
            if (account == null)
                answer = StubServer.error(INVALID_ACCESS_TOKEN, "Invalid access token");
            else if (upload == null || upload.account != account)
                answer = StubServer.error(UPLOAD_FAIL_ID_NOT_EXISTED, "Upload doesn't exist");
            else if (action.equals("list"))
                answer = listParts(upload);
            else if (action.equals("complete"))
                answer = complete(upload, (int) longParam(req, "totalPartAmount", 0));
            else if (action.equals("abort")) {
                uploads.remove(upload.id);
                answer = ok();
            } else
                answer = StubServer.error(API_UNSUPPORTED, "Unsupported API: " + req.path);
        }
        StubServer.sendJson(req.exchange, 200, answer);
    }

    private JSONObject listParts(Upload upload) throws JSONException {
        JSONObject parts = new JSONObject();
        for (Map.Entry<Integer, byte[]> e : upload.parts.entrySet()) {
            parts.put(String.valueOf(e.getKey()),
                    new JSONObject().put("md5", md5(e.getValue())).put("size", e.getValue().length));
        }
        return ok().put("uploadId", upload.id).put("parts", parts);
    }

    private JSONObject complete(Upload upload, int totalParts) throws JSONException {
        if (totalParts != upload.totalParts)
            return StubServer.error(UPLOAD_FAIL_TOTAL_PART_NOT_MATCH,
                    "Total parts " + totalParts + " vs " + upload.totalParts);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= upload.totalParts; i++) {
            byte[] part = upload.parts.get(i);
            if (part == null)
                return StubServer.error(UPLOAD_FAIL_PART_MISSED, "Part " + i + " is missing");
            whole.write(part, 0, part.length);
        }
        Account account = upload.account;
        if (live(account, upload.path) != null)
            return StubServer.error(UPLOAD_FAIL_PATH_EXISTED, "Path [" + upload.path + "] exists");
        uploads.remove(upload.id);
        Item item = store(account, upload.path);
        item.mediaType = upload.mediaType;
        item.mimeType = URLConnection.guessContentTypeFromName(upload.path);
        item.tags = upload.tags;
        item.clientModified = upload.clientModified;
        item.content = whole.toByteArray();
        item.size = item.content.length;
        item.md5 = md5(item.content);
        item.contentKey = newKey();
        contents.put(item.contentKey, item);
        touch(account, item);
        return merge(ok(), toJson(item));
    }

    // -- downloads --

    private JSONObject downloadFile(Account account, String path) throws JSONException {
        Item item = live(account, path);
        if (item == null || item.contentKey == null)
            return StubServer.error(PATH_NOT_EXISTED, "File [" + path + "] doesn't exist");
        return ok().put("downloadURL", server.url("/cloud/content/" + item.contentKey))
                .put("metadata", toJson(item));
    }

    /** The item's thumbnail: the file its tags name as thumbPath, else a photo's own bytes. */
    private void thumbnail(StubServer.Request req) throws Exception {
        Item found = null;
        JSONObject error;
        synchronized (this) {
            Account account = sessions.get(String.valueOf(req.param("accessToken")));
            Item item = account == null ? null : live(account, req.param("path"));
            if (account == null) {
                error = StubServer.error(INVALID_ACCESS_TOKEN, "Invalid access token");
            } else if (item == null) {
                error = StubServer.error(PATH_NOT_EXISTED, "Path [" + req.param("path") + "] doesn't exist");
            } else {
                Item thumb = live(account, item.tags.optString("thumbPath", null));
                if (thumb != null && thumb.content != null)
                    found = thumb;
                else if (item.content != null && "Photo".equals(item.mediaType))
                    found = item;
                error = StubServer.error(PATH_NOT_EXISTED, "No thumbnail for [" + item.path + "]");
            }
        }
        if (found == null)
            StubServer.sendJson(req.exchange, 404, error);
        else
            sendContent(req, found, true);
    }

    /** Sends stored bytes; honours "Range: bytes=a-" and "bytes=a-b" with 206, or 416. */
    private void sendContent(StubServer.Request req, Item item, boolean thumbnail) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            data = item == null ? null : item.content;
            type = item == null ? null : item.mimeType;
        }
        HttpExchange ex = req.exchange;
        if (data == null) {
            StubServer.sendJson(ex, 404, StubServer.error(PATH_NOT_EXISTED, "Not found"));
            return;
        }
        if (thumbnail || type == null)
            type = thumbnail ? "image/jpeg" : "application/octet-stream";
        int from = 0;
        int to = data.length - 1;
        String range = req.header("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String spec = range.substring(6);
            int dash = spec.indexOf('-');
            from = (int) parseLong(spec.substring(0, dash), 0);
            if (dash < spec.length() - 1)
                to = (int) Math.min(to, parseLong(spec.substring(dash + 1), to));
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        if (length == 0)
            return;
        OutputStream out = ex.getResponseBody();
        try {
            for (int at = from; at <= to; at += 65536) {
                out.write(data, at, Math.min(65536, to + 1 - at));
                out.flush();
                if (transferDelayMillis > 0)
                    Thread.sleep(transferDelayMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    // -- helpers --

    private Item live(Account account, String path) {
        if (path == null)
            return null;
        Item item = account.items.get(path.toLowerCase(Locale.US));
        return item == null || item.deleted ? null : item;
    }

    /** The item at the path, reused when a deleted one is there, else new. */
    private Item store(Account account, String path) {
        String key = path.toLowerCase(Locale.US);
        Item item = account.items.get(key);
        if (item == null) {
            item = new Item();
            account.items.put(key, item);
        }
        item.path = path;
        item.deleted = false;
        item.mediaType = null;
        item.mimeType = null;
        item.size = 0;
        item.md5 = null;
        item.content = null;
        item.contentKey = null;
        return item;
    }

    private static void touch(Account account, Item item) {
        item.revision = ++account.latestRevision;
        item.modified = System.currentTimeMillis() / 1000;
    }

    private static boolean isFolder(String path) {
        return path.endsWith("/");
    }

    private static long used(Account account) {
        long used = 0;
        for (Item item : account.items.values()) {
            if (!item.deleted)
                used += item.size;
        }
        return used;
    }

    private static JSONObject toJson(Item item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", item.path);
        json.put("revision", item.revision);
        json.put("action", item.deleted ? "delete" : "update");
        if (item.mediaType != null)
            json.put("mediaType", item.mediaType);
        if (item.mimeType != null)
            json.put("mimeType", item.mimeType);
        json.put("size", item.size);
        if (item.md5 != null)
            json.put("md5", item.md5);
        json.put("clientModified", item.clientModified);
        json.put("modified", item.modified);
        json.put("tags", new JSONObject(item.tags.toString()));
        return json;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String key = it.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    private static JSONObject tags(StubServer.Request req) {
        String tags = req.param("tags");
        if (tags == null || tags.isEmpty())
            return new JSONObject();
        try {
            return new JSONObject(tags);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("status", "success");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long longParam(StubServer.Request req, String name, long fallback) {
        return parseLong(req.param(name), fallback);
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

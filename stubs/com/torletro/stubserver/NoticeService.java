// Stand-in for the maker's notices/status API (/service/V2/init, getStatus, getNotices) as
// i.api.DeviceInfoTask, StatusTask and NoticeListTask call it through network2.NetworkManager.
// It keeps the devices that registered and the notices a test puts in, and answers by locale.
package com.torletro.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeService {

    static final class Notice {
        long nid;
        String lang;
        String shortDesc;
        String desc;
        String noticeDate;
        String thumbnail;
        String actionName;
        String actionUrl;
        long modified;
    }

    private final StubServer server;
    private final List<Notice> notices = new ArrayList<Notice>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
    private long nextNid = 1;
    private long lastModified = 0;

    NoticeService(StubServer server) {
        this.server = server;
    }

    /**
     * Puts a notice in, dated today, for the locale (for example "en_US"; null = every locale).
     * Returns its id; ids grow with each notice.
     */
    public long addNotice(String lang, String shortDesc, String desc, String actionName, String actionUrl) {
        return addNotice(lang, shortDesc, desc, new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()),
                "", actionName, actionUrl);
    }

    /** As above with the date ("yyyy/MM/dd", as the client's sdate) and thumbnail URL given. */
    public synchronized long addNotice(String lang, String shortDesc, String desc, String noticeDate,
                                       String thumbnail, String actionName, String actionUrl) {
        Notice notice = new Notice();
        notice.nid = nextNid++;
        notice.lang = lang;
        notice.shortDesc = shortDesc;
        notice.desc = desc;
        notice.noticeDate = noticeDate;
        notice.thumbnail = thumbnail;
        notice.actionName = actionName;
        notice.actionUrl = actionUrl;
        // Strictly growing, so two notices put in within one millisecond still differ.
        lastModified = Math.max(lastModified + 1, System.currentTimeMillis());
        notice.modified = lastModified;
        notices.add(notice);
        return notice.nid;
    }

    /** The devices that called init, by hwid, each with the parameters it last sent. */
    public synchronized Map<String, Map<String, String>> devices() {
        return new LinkedHashMap<String, Map<String, String>>(devices);
    }

    void handle(StubServer.Request req) throws Exception {
        String name = req.path.substring("/service/V2/".length());
        JSONObject answer;
        synchronized (this) {
            if (name.equals("init")) {
                devices.put(String.valueOf(req.param("hwid")), req.firstValues());
                answer = ok().put("productiondomain", server.getBaseUrl()).put("testbeddomain", server.getBaseUrl());
            } else if (name.equals("getStatus")) {
                answer = status(req.param("lang"));
            } else if (name.equals("getNotices")) {
                answer = list(req.param("lang"), req.param("sdate"), parseInt(req.param("sindex"), 1),
                        parseInt(req.param("count"), Integer.MAX_VALUE));
            } else {
                StubServer.sendJson(req.exchange, 404, StubServer.error(902, "Unsupported API: " + name));
                return;
            }
        }
        StubServer.sendJson(req.exchange, 200, answer);
    }

    private JSONObject status(String lang) throws JSONException {
        long maxId = 0;
        long modified = 0;
        for (Notice notice : notices) {
            if (matches(notice, lang, null)) {
                maxId = Math.max(maxId, notice.nid);
                modified = Math.max(modified, notice.modified);
            }
        }
        return ok().put("noticeStatus", new JSONObject().put("maxId", maxId).put("lastModified", modified));
    }

    /** Newest first; sindex is one-based. totalCount counts every match, not only this page. */
    private JSONObject list(String lang, String since, int sindex, int count) throws JSONException {
        List<Notice> matches = new ArrayList<Notice>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (matches(notices.get(i), lang, since))
                matches.add(notices.get(i));
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, sindex - 1); i < matches.size() && page.length() < count; i++) {
            Notice n = matches.get(i);
            page.put(new JSONObject().put("nid", n.nid).put("shortdesc", n.shortDesc).put("desc", n.desc)
                    .put("noticedate", n.noticeDate).put("thumbnail", n.thumbnail)
                    .put("actionname", n.actionName).put("actionurl", n.actionUrl));
        }
        return ok().put("notices", page).put("totalCount", matches.size());
    }

    private static boolean matches(Notice notice, String lang, String since) {
        boolean langMatches = notice.lang == null || notice.lang.equalsIgnoreCase(String.valueOf(lang));
        return langMatches && (since == null || notice.noticeDate.compareTo(since) >= 0);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

package com.torletro.media;

import com.torletro.media.utility.CLUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One subtitle track read from a text subtitle file: SubRip (.srt, one track) or SAMI (.smi,
 * .sami, one track per caption class). Times are in milliseconds.
 */
public final class CLTimedTextSource {
    /**
     * Hours take any number of digits, minutes and seconds one or two, the fraction one to three
     * after a comma or a dot, as in "01:02:03,5 --> 01:02:04,250".
     */
    private static final Pattern SRT_TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
    /**
     * Case-insensitive and across lines; the Start value may be quoted or not, and only digits
     * match, so a negative Start is not a SYNC.
     */
    private static final Pattern SAMI_SYNC = Pattern.compile("(?is)<sync\\s+[^>]*?start\\s*=\\s*[\"']?(\\d+)[^>]*>");
    /**
     * Group 1 holds the attribute text and is null for a bare <P>; the required whitespace keeps
     * tags such as <PRE> out.
     */
    private static final Pattern SAMI_P = Pattern.compile("(?is)<p(\\s[^>]*)?>");
    private static final Pattern SAMI_CLASS = Pattern.compile("(?is)class\\s*=\\s*[\"']?([\\w-]+)");
    /**
     * A rule such as ".ENCC { lang: en-US; }": group 1 is the class name, group 2 the rule body.
     */
    private static final Pattern SAMI_STYLE = Pattern.compile("(?is)\\.([\\w-]+)\\s*\\{([^}]*)\\}");
    private static final Pattern SAMI_LANG = Pattern.compile("(?is)lang\\s*:\\s*([\\w-]+)");
    /**
     * Either closing tag ends the body of the last SYNC.
     */
    private static final Pattern SAMI_END = Pattern.compile("(?is)</body>|</sami>");

    private final List<CLTimedTextSource$Subtitle> mSubtitles;
    private final String mLanguage;
    private final String mContentType;

    private CLTimedTextSource(List<CLTimedTextSource$Subtitle> subtitles, String language, String contentType) {
        // Sorted by start time; the sort is stable, so equal starts keep file order, and the
        // lookups below rely on the order to stop early.
        Collections.sort(subtitles, new Comparator<CLTimedTextSource$Subtitle>() {
            @Override
            public int compare(CLTimedTextSource$Subtitle a, CLTimedTextSource$Subtitle b) {
                return a.getStartTimeMS() < b.getStartTimeMS() ? -1 : (a.getStartTimeMS() == b.getStartTimeMS() ? 0 : 1);
            }
        });
        mSubtitles = subtitles;
        mLanguage = language;
        mContentType = contentType;
    }

    /**
     * Reads the tracks of a subtitle file from the open descriptor, which is left open. A file of
     * another kind, or one without a valid subtitle, gives an empty list.
     */
    public static List<CLTimedTextSource> create(FileDescriptor fd, File file, Charset charset) {
        // Only the extension picks the parser. Locale.US keeps "SMI" from lowering to a dotless
        // "smı" under a Turkish default locale.
        final String extension = CLUtility.getFileExtension(file).toLowerCase(Locale.US);
        final List<CLTimedTextSource> sources = new ArrayList<CLTimedTextSource>();
        try {
            if ("srt".equals(extension)) {
                final List<CLTimedTextSource$Subtitle> subtitles = parseSubRip(readAll(fd, charset));
                if (!subtitles.isEmpty()) {
                    // SubRip carries no language, so the track is "und".
                    sources.add(new CLTimedTextSource(subtitles, "und", ContentType.MEDIA_MIMETYPE_TEXT_SUBRIP));
                }
            } else if ("smi".equals(extension) || "sami".equals(extension)) {
                parseSami(readAll(fd, charset), sources);
            }
        } catch (IOException e) {
            // The descriptor stays open on this path as well.
            throw new IllegalArgumentException("Cannot read " + file.getPath(), e);
        }
        return sources;
    }

    private static String readAll(FileDescriptor fd, Charset charset) throws IOException {
        // Not closed here: closing the stream would close the caller's descriptor.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fd), charset));
        final StringBuilder text = new StringBuilder();
        final char[] buf = new char[8192];
        int read;
        // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop ends
        // only at the end.
        while ((read = reader.read(buf)) > 0) {
            text.append(buf, 0, read);
        }
        // A UTF-8 byte order mark is left in the stream by the driver.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text.deleteCharAt(0);
        }
        return text.toString();
    }

    /**
     * Blocks of an index line, a "start --> end" line and the text lines, separated by blank
     * lines. Blocks without a valid timing line are skipped.
     */
    private static List<CLTimedTextSource$Subtitle> parseSubRip(String content) {
        final List<CLTimedTextSource$Subtitle> list = new ArrayList<CLTimedTextSource$Subtitle>();
        // Line ends are unified first so CRLF and lone CR files split alike; a separator is two
        // line ends with only whitespace between.
        final String[] blocks = content.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");
        for (String block : blocks) {
            final Matcher m = SRT_TIMING.matcher(block);
            // find, not matches: the index line and anything else before the timing are skipped
            // over.
            if (!m.find()) {
                continue;
            }
            final int start = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
            final int end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));
            // The text keeps its inner line breaks; only leading and trailing whitespace is
            // dropped.
            final String text = block.substring(m.end()).trim();
            final CLTimedTextSource$Subtitle subtitle = new CLTimedTextSource$Subtitle(text, start, end);
            if (subtitle.isValid()) {
                list.add(subtitle);
            }
        }
        return list;
    }

    private static int toMillis(String h, String m, String s, String ms) {
        // The fraction is scaled to three digits: "5" gives 500, "05" gives 50. "01:02:03,5" is
        // ((1*60+2)*60+3)*1000+500 = 3723500.
        int millis = Integer.parseInt(ms);
        // "5" and "50" after the comma are tenths and hundredths of a second.
        for (int i = ms.length(); i < 3; ++i) {
            millis *= 10;
        }
        return ((Integer.parseInt(h) * 60 + Integer.parseInt(m)) * 60 + Integer.parseInt(s)) * 1000 + millis;
    }

    /**
     * Each &lt;SYNC Start=ms&gt; holds one &lt;P Class=name&gt; per track. A caption lasts until the
     * next SYNC of its class; a blank one (&amp;nbsp;) only ends the one before. The language of a
     * class comes from its "lang:" in the style sheet.
     */
    private static void parseSami(String content, List<CLTimedTextSource> sources) {
        final Map<String, String> languages = new LinkedHashMap<String, String>();
        final Matcher style = SAMI_STYLE.matcher(content);
        while (style.find()) {
            final Matcher lang = SAMI_LANG.matcher(style.group(2));
            if (lang.find()) {
                // Keys are upper-cased to match the class names taken from <P>; only the primary
                // subtag is kept, lowered, so "en-US" gives "en". A later rule for the same class
                // overrides an earlier one.
                languages.put(style.group(1).toUpperCase(Locale.US), lang.group(1).split("-")[0].toLowerCase(Locale.US));
            }
        }

        // class -> list of {start, raw text} in file order
        final Map<String, List<Object[]>> captions = new LinkedHashMap<String, List<Object[]>>();
        final Matcher sync = SAMI_SYNC.matcher(content);
        // syncStart stays negative until the first SYNC, so text before it is never a caption.
        int syncStart = -1;
        int bodyStart = 0;
        while (true) {
            final boolean found = sync.find();
            // Each pass closes the body of the previous SYNC, which runs up to this SYNC or, after
            // the last one, to the end of the content.
            if (syncStart >= 0) {
                String body = content.substring(bodyStart, found ? sync.start() : content.length());
                final Matcher end = SAMI_END.matcher(body);
                // Cut so the closing markup does not become part of the last caption.
                if (end.find()) {
                    body = body.substring(0, end.start());
                }
                addSamiCaptions(syncStart, body, captions);
            }
            if (!found) {
                break;
            }
            // A SYNC without any <P> still opens a body, which then adds nothing.
            syncStart = Integer.parseInt(sync.group(1));
            bodyStart = sync.end();
        }

        for (Map.Entry<String, List<Object[]>> entry : captions.entrySet()) {
            final List<Object[]> list = entry.getValue();
            final List<CLTimedTextSource$Subtitle> subtitles = new ArrayList<CLTimedTextSource$Subtitle>();
            for (int i = 0; i < list.size(); ++i) {
                final String raw = (String) list.get(i)[1];
                // A blank caption is not kept, but it stays in the list, so its start still ends
                // the caption before it.
                if (CLUtility.makeSubtitlePlainText(raw).isEmpty()) {
                    continue;
                }
                final int start = (Integer) list.get(i)[0];
                // The last caption of a class has no following SYNC and lasts to
                // Integer.MAX_VALUE.
                final int end = (i + 1 < list.size()) ? (Integer) list.get(i + 1)[0] : Integer.MAX_VALUE;
                // The raw markup is kept as the text; plain text is made only for the blank test.
                final CLTimedTextSource$Subtitle subtitle = new CLTimedTextSource$Subtitle(raw, start, end);
                if (subtitle.isValid()) {
                    subtitles.add(subtitle);
                }
            }
            if (!subtitles.isEmpty()) {
                // A class without a lang: rule gets "und".
                final String language = languages.get(entry.getKey());
                sources.add(new CLTimedTextSource(subtitles, language != null ? language : "und",
                        ContentType.MEDIA_MIMETYPE_TEXT_SAMI));
            }
        }
    }

    private static void addSamiCaptions(int start, String body, Map<String, List<Object[]>> captions) {
        final Matcher p = SAMI_P.matcher(body);
        // textStart stays negative until the first <P>, so text between the SYNC tag and the first
        // <P> is dropped.
        int textStart = -1;
        String className = null;
        while (true) {
            final boolean found = p.find();
            if (textStart >= 0) {
                final String text = body.substring(textStart, found ? p.start() : body.length());
                List<Object[]> list = captions.get(className);
                if (list == null) {
                    list = new ArrayList<Object[]>();
                    captions.put(className, list);
                }
                // Two <P> of one class in the same SYNC give two entries with the same start.
                list.add(new Object[]{start, text.trim()});
            }
            if (!found) {
                break;
            }
            final Matcher cls = SAMI_CLASS.matcher(p.group(1) != null ? p.group(1) : "");
            // A <P> without a class is grouped under an empty name, one track for all such
            // captions.
            className = cls.find() ? cls.group(1).toUpperCase(Locale.US) : "";
            textStart = p.end();
        }
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * The last subtitle starting at or before the time, or the first one when none does.
     */
    CLTimedTextSource$Subtitle getNearestSubtitle(int timeMs) {
        // get(0) throws on an empty list; create never builds a source without subtitles.
        CLTimedTextSource$Subtitle nearest = mSubtitles.get(0);
        for (CLTimedTextSource$Subtitle subtitle : mSubtitles) {
            // Stops early because the list is sorted by start.
            if (subtitle.getStartTimeMS() > timeMs) {
                break;
            }
            nearest = subtitle;
        }
        return nearest;
    }

    /**
     * The first subtitle starting at or after the time, or null when none does.
     */
    CLTimedTextSource$Subtitle getNextSubtitle(int timeMs) {
        for (CLTimedTextSource$Subtitle subtitle : mSubtitles) {
            if (subtitle.getStartTimeMS() >= timeMs) {
                return subtitle;
            }
        }
        return null;
    }

    /**
     * The subtitles shown at the time, with the interval around it in which they stay the same.
     */
    public CLTimedTextSource$SubtitleSet getSubtitleAt(int timeMs) {
        // start and end narrow to the span around timeMs in which no subtitle begins or ends; with
        // none near it stays 0 to Integer.MAX_VALUE. Example: [1000,3000) and [2000,5000) at 2500
        // show both, with span 2000 to 3000.
        int start = 0;
        int end = Integer.MAX_VALUE;
        final List<CLTimedTextSource$Subtitle> shown = new ArrayList<CLTimedTextSource$Subtitle>();
        for (CLTimedTextSource$Subtitle subtitle : mSubtitles) {
            final int s = subtitle.getStartTimeMS();
            final int e = subtitle.getEndTimeMS();
            if (s <= timeMs && timeMs < e) {
                shown.add(subtitle);
                start = Math.max(start, s);
                end = Math.min(end, e);
            } else if (e <= timeMs) {
                start = Math.max(start, e);
            } else {
                // A later subtitle caps the span at its start.
                end = Math.min(end, s);
            }
        }
        return new CLTimedTextSource$SubtitleSet(start, end, shown);
    }
}

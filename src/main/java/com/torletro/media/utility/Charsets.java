/*
 * Maps a locale to the legacy code page that unmarked text in its language usually uses, mostly
 * Windows code pages and national standards. forLocale decides by the language code, and for
 * Chinese also by the country. It then looks the name up through Charset.forName.
 */
package com.torletro.media.utility;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The code page that text files written in a language usually use when they carry no byte order
 * mark.
 */
public final class Charsets {
    private Charsets() {
    }

    /**
     * Throws when the platform lacks the code page.
     */
    public static Charset forLocale(Locale locale) {
        // Locale keeps language codes in lower case, so the plain equals checks below match.
        final String language = locale.getLanguage();
        final String name;
        if ("ko".equals(language)) {
            name = "MS949";
        } else if ("ja".equals(language)) {
            name = "Shift_JIS";
        } else if ("zh".equals(language)) {
            final String country = locale.getCountry();
            // Taiwan, Hong Kong and Macau get Big5; every other Chinese locale, including one with
            // no country, gets GBK.
            name = ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) ? "Big5" : "GBK";
        } else if ("ru".equals(language) || "uk".equals(language) || "bg".equals(language) || "sr".equals(language)) {
            name = "windows-1251";
        } else if ("pl".equals(language) || "cs".equals(language) || "sk".equals(language) || "hu".equals(language)
                || "ro".equals(language) || "hr".equals(language) || "sl".equals(language)) {
            name = "windows-1250";
        } else if ("el".equals(language)) {
            name = "windows-1253";
        } else if ("tr".equals(language)) {
            name = "windows-1254";
        } else if ("he".equals(language) || "iw".equals(language)) {
            // Hebrew is checked under both he and the older code iw, which Locale may report.
            name = "windows-1255";
        } else if ("ar".equals(language) || "fa".equals(language)) {
            name = "windows-1256";
        } else if ("th".equals(language)) {
            name = "TIS-620";
        } else if ("vi".equals(language)) {
            name = "windows-1258";
        } else {
            // Any other language, including an empty one, gets windows-1252.
            name = "windows-1252";
        }
        return Charset.forName(name);
    }
}

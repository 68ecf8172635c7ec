/*
 * Parses longs leniently and flattens text: parseLong gives 0 for null or bad input, and convert
 * removes tabs and carriage returns and turns newlines into spaces, editing the given builder in
 * place.
 */
package com.torletro.dmr.spark.util;

public final class TextConverter {
    public static final long parseLong(String str) {
        try {
            return Long.parseLong(str);
        }
        catch (Exception exception) {
            return 0L;
        }
    }

    public static StringBuilder convert(StringBuilder sb) {
        return TextConverter.replaceAll(TextConverter.replaceAll(TextConverter.replaceAll(sb, "\t", ""), "\r", ""), "\n", " ");
    }

    private static StringBuilder replaceAll(StringBuilder sb, String pattern, String replacement) {
        int i = pattern.length();
        replacement.length();
        int j = 0;
        int k = sb.indexOf(pattern, j);
        while (k != -1) {
            sb.replace(k, k + i, replacement);
            // Searching again from k is enough because no replacement here contains its pattern;
            // for example "a\r\nb" becomes "a b".
            k = sb.indexOf(pattern, k);
        }
        return sb;
    }
}

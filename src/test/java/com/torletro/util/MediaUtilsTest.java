/*
 * Pins MediaUtils helpers to worked examples: path splitting and naming, mime type lookup,
 * forgiving number parsing, orientation and time formatting, quoting strings for scripts, and
 * storage ids. Each assertion states one rule by its input and expected output.
 */
package com.torletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaUtilsTest {

    @Test
    public void pathRules() {
        assertEquals("MP3", MediaUtils.getExtension("/m/a.b/song.MP3"));
        // getExtension returns the whole input when it has no dot, while getFileExtension returns
        // an empty string; a dot in a folder name counts for neither.
        assertEquals("wma", MediaUtils.getExtension("wma"));
        assertEquals("", MediaUtils.getFileExtension("/m/a.b/README"));
        // Only the last dot starts the extension, and a leading dot does not start one.
        assertEquals("My.Movie", MediaUtils.getTitleFromPath("/v/My.Movie.mp4"));
        assertEquals(".hidden", MediaUtils.getTitleFromPath("/v/.hidden"));
        assertEquals("a_b_c_.mp3", MediaUtils.fixFileName("a/b:c?.mp3"));
        assertEquals("PDVD/Music", MediaUtils.joinPaths("/PDVD/Music/"));
        assertEquals(MediaUtils.getThumbnailPath(new String[]{"/v/a.mp4"}),
                MediaUtils.buildFrameName(new String[]{"/v/a.mp4"}));
    }

    @Test
    public void mimeTypesAndNumbers() {
        assertEquals("image/jpeg", MediaUtils.getMimeType(RuntimeEnvironment.getApplication(), new File("/p/IMG.JPG")));
        assertNull(MediaUtils.getMimeType(RuntimeEnvironment.getApplication(), new File("/p/noext")));
        // Unparseable text gives 0 rather than an exception.
        assertEquals(0, MediaUtils.parseInt("12a"));
        assertEquals(-1, MediaUtils.toLongOrDefault(null, -1));
        // Only the leading number of a version counts; text with none gives -1.
        assertEquals(3, MediaUtils.versionToInt("3.1.2"));
        assertEquals(-1, MediaUtils.versionToInt("beta"));
        assertEquals(90, MediaUtils.exifToDegrees(6));
        assertEquals(270, MediaUtils.normalizeOrientation(270));
        // 45 is not a quarter turn, so it maps to 0.
        assertEquals(0, MediaUtils.toRotationDegrees(45));
        // 65000 ms formats as 01:05; 3601000 ms, one hour and one second, gains an hour field.
        assertEquals("01:05", MediaUtils.formatTime(65_000));
        assertEquals("1:00:01", MediaUtils.formatDuration(3_601_000));
    }

    @Test
    public void scriptStringsAreQuoted() {
        StringBuilder sb = new StringBuilder();
        MediaUtils.appendJsArgument("a\"b\\c\n\u2028", sb);
        sb.append(',');
        MediaUtils.appendJsArgument(null, sb);
        // Quotes, backslashes, newlines and U+2028 are escaped, and null is written as the bare
        // word null.
        assertEquals("\"a\\\"b\\\\c\\n\\u2028\",null", sb.toString());
    }

    @Test
    public void primaryStorageHasTheMediaStoreId() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String primary = Environment.getExternalStorageDirectory().getPath();
        assertEquals(0x10001, MediaUtils.getStorageId(RuntimeEnvironment.getApplication(), primary));
        // A path outside every known volume gets 0.
        assertEquals(0, MediaUtils.getStorageId(RuntimeEnvironment.getApplication(), "/nowhere"));
    }
}

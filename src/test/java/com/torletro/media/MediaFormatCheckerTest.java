/*
 * These tests feed MediaFormatChecker files of 1000 zero bytes whose MIME type and duration are
 * faked through ShadowMediaMetadataRetriever, then check Filter limits on container, duration and
 * file size. They also cover an HTTP address, a container that is not detected and a missing file.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaFormatCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The 1000 bytes fix the file size that maxFileSize is checked against. The duration is given
     * in milliseconds as a string, and a null MIME type stands for one that is not detected.
     */
    private String mediaFile(String name, String mime, String durationMs) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file.getPath();
    }

    @Test
    public void refusesAContainerTheFilterDoesNotAllow() throws Exception {
        MediaFormatChecker checker = new MediaFormatChecker(mediaFile("clip.avi", "video/avi", "10000"));
        assertEquals(MediaFormatChecker.MediaType.LOCAL_FILE, checker.getMediaType());
        assertEquals("video/avi", checker.getContainerMIME());

        // allowContainer takes several types. A container matching none of them fails the filter,
        // and one matching passes.
        assertFalse(checker.isPassed(new MediaFormatChecker.Filter().allowContainer("video/mp4", "video/3gpp")));
        assertTrue(checker.isPassed(new MediaFormatChecker.Filter().allowContainer("video/avi")));
    }

    @Test
    public void limitsAreInclusiveAndAnUnknownDurationPasses() throws Exception {
        MediaFormatChecker checker = new MediaFormatChecker(mediaFile("clip.mp4", "video/mp4", "10000"));
        // The 10000 ms from the metadata is reported in microseconds: 10000 × 1000 = 10000000.
        assertEquals(10000000L, checker.getDurationUS());
        // Both limits are inclusive. A duration equal to maxDuration and a size equal to
        // maxFileSize pass, and one microsecond or one byte less fails.
        assertTrue(checker.isPassed(new MediaFormatChecker.Filter().maxDuration(10000000L).maxFileSize(1000)));
        assertFalse(checker.isPassed(new MediaFormatChecker.Filter().maxDuration(9999999L)));
        assertFalse(checker.isPassed(new MediaFormatChecker.Filter().maxFileSize(999)));

        // An http address is classed HTTP_FILE. The test expects both minDuration(1) and a
        // container filter to pass for it.
        MediaFormatChecker http = new MediaFormatChecker("http://127.0.0.1/clip.mp4");
        assertEquals(MediaFormatChecker.MediaType.HTTP_FILE, http.getMediaType());
        assertTrue(http.isPassed(new MediaFormatChecker.Filter().minDuration(1).allowContainer("video/mp4")));
    }

    @Test
    public void anUndetectedContainerPassesAContainerFilter() throws Exception {
        // With no MIME type recorded for the file, a container filter that names video/mp4 still
        // passes.
        MediaFormatChecker checker = new MediaFormatChecker(mediaFile("clip.bin", null, "10000"));
        assertTrue(checker.isPassed(new MediaFormatChecker.Filter().allowContainer("video/mp4")));
    }

    @Test
    public void aMissingFileIsAnError() {
        // A path to a file that does not exist makes the constructor itself throw IOException.
        assertThrows(IOException.class, () -> new MediaFormatChecker(new File(tmp.getRoot(), "gone.mp4").getPath()));
    }
}

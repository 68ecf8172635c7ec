/*
 * These tests check the timed-text driver against real subtitle files written to a temporary
 * folder. The SubRip test uses a proxy player whose position is the real elapsed time, and records
 * each text the listener receives along with the position at that moment. The SAMI test writes
 * UTF-16LE with a byte order mark and passes no charset, then expects one track per style class
 * with its language. It also reads the cues directly through CLTimedTextSource. The last test
 * checks that a wrong extension and a too-short file are refused without adding a track.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CLTimedTextDriverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The bom bytes are written raw before the text is encoded in the given charset. An empty
     * array therefore yields a file with no byte order mark.
     */
    private File write(String name, byte[] bom, String text, String charset) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bom);
            out.write(text.getBytes(charset));
        }
        return file;
    }

    /** A player whose position is the real time since it was made, as a playing engine's is. */
    private static ICLPlayer playerStartedNow() {
        // Captured once, so each position read returns the milliseconds since this call; 3200 ms
        // later it returns 3200. Every other proxied method returns null, so a call to one with a
        // primitive return type would throw NullPointerException.
        final long start = System.nanoTime();
        return (ICLPlayer) Proxy.newProxyInstance(ICLPlayer.class.getClassLoader(), new Class[]{ICLPlayer.class},
                (proxy, method, args) -> method.getName().equals("getCurrentPosition")
                        ? (int) ((System.nanoTime() - start) / 1000000L) : null);
    }

    @Test
    public void showsEachSubRipSubtitleDuringItsInterval() throws Exception {
        // Two cues, from 300 to 1300 ms and from 1800 to 2800 ms. The first is wrapped in an
        // italic tag, which is expected to be stripped to "Hello".
        File srt = write("movie.srt", new byte[0], "1\n00:00:00,300 --> 00:00:01,300\n<i>Hello</i>\n\n"
                + "2\n00:00:01,800 --> 00:00:02,800\nWorld\n", "UTF-8");
        ICLPlayer player = playerStartedNow();
        CLTimedTextDriver driver = CLTimedTextDriver.create(player, null);
        driver.addTimedTextSource(srt, Charset.forName("UTF-8"), false);

        assertEquals(1, driver.getTimedTextTrackInfo().size());
        CLTimedTextDriver.TimedTextTrackInfo track = driver.getTimedTextTrackInfo().get(0);
        assertEquals("application/x-subrip", track.getMIMEType());
        assertEquals(srt.getPath(), track.getFilePath());
        assertTrue(track.isSelected());

        final List<String> texts = new ArrayList<>();
        final List<Integer> times = new ArrayList<>();
        CLTimedTextDriver$TimedTextPlayer textPlayer = driver.asPlayer();
        // Callbacks arrive while the test thread sleeps, so they come from another thread. Both
        // lists are updated under one lock, which keeps each text and its position at the same
        // index.
        textPlayer.setOnTimedTextListener((CLTimedTextDriver$AsyncOnTimedTextListener) text -> {
            synchronized (texts) {
                texts.add(text.getText());
                times.add(player.getCurrentPosition());
            }
        });
        // The state is enabled before start, which is given the position at that moment as its
        // starting point.
        textPlayer.setState(true);
        textPlayer.start(player.getCurrentPosition());
        // Sleeps 3200 ms, which is past the last cue's end at 2800 ms, so the final blank text is
        // delivered before release.
        Thread.sleep(3200);
        driver.release();

        synchronized (texts) {
            // The expected sequence is a blank before the first cue, Hello without its tag, a
            // blank between the cues, World, then a blank after 2800 ms. The position checks below
            // cover entries 1 to 3 only; the first blank is not timed.
            assertEquals(List.of("", "Hello", "", "World", ""), texts);
            assertTrue(times.get(1) >= 300 && times.get(1) < 1300);
            assertTrue(times.get(2) >= 800 && times.get(2) < 1800);
            assertTrue(times.get(3) >= 1800 && times.get(3) < 2800);
        }
    }

    @Test
    public void readsOneTrackPerSamiClassInTheCharsetOfItsByteOrderMark() throws Exception {
        // Two style classes, KRCC with lang ko-KR and ENCC with lang en-US. The SYNC at 1000 gives
        // each a line, and the Korean one is split by <br>. The SYNC at 3000 sets both to &nbsp;.
        String sami = "<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\n"
                + ".KRCC { Name: Korean; lang: ko-KR; }\n.ENCC { Name: English; lang: en-US; }\n--></STYLE></HEAD><BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>\uC548\uB155<br>\uD558\uC138\uC694\n<P Class=ENCC>Hello\n"
                + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n<P Class=ENCC>&nbsp;\n</BODY></SAMI>";
        // FF FE is the UTF-16 little-endian byte order mark. The rest of the file is encoded to
        // match it.
        File smi = write("movie.smi", new byte[]{(byte) 0xFF, (byte) 0xFE}, sami, "UTF-16LE");
        CLTimedTextDriver driver = CLTimedTextDriver.create(playerStartedNow(), null);
        // A null charset leaves the driver to detect the encoding itself; the two tracks asserted
        // below show it read the file.
        driver.addTimedTextSource(smi, null, false);

        List<CLTimedTextDriver.TimedTextTrackInfo> tracks = driver.getTimedTextTrackInfo();
        assertEquals(2, tracks.size());
        // Each track's language is the part of the lang value before the hyphen, so ko-KR gives
        // "ko" and en-US gives "en". Tracks are listed in the order their classes are declared.
        assertEquals("ko", tracks.get(0).getLanguage());
        assertEquals("en", tracks.get(1).getLanguage());
        assertEquals("application/sami", tracks.get(1).getMIMEType());

        List<CLTimedTextSource> sources;
        try (java.io.FileInputStream in = new java.io.FileInputStream(smi)) {
            // Skipping the two mark bytes advances the file position shared by the descriptor
            // passed to create. Here the charset is named explicitly rather than detected.
            in.skip(2);
            sources = CLTimedTextSource.create(in.getFD(), smi, Charset.forName("UTF-16LE"));
        }
        // 2000 falls inside the set that runs from the SYNC at 1000 to the SYNC at 3000. The <br>
        // becomes a newline in the text.
        CLTimedTextSource$SubtitleSet set = sources.get(0).getSubtitleAt(2000);
        assertEquals("\uC548\uB155\n\uD558\uC138\uC694", set.getSubtitles().get(0).getText());
        assertEquals(1000, set.getStart());
        assertEquals(3000, set.getEnd());
        // From 3000 the English class holds only &nbsp;, so the set at 3500 counts as empty.
        assertTrue(sources.get(1).getSubtitleAt(3500).isEmpty());
        driver.release();
    }

    @Test
    public void refusesFilesThatAreNotSubtitles() throws Exception {
        CLTimedTextDriver driver = CLTimedTextDriver.create(playerStartedNow(), null);
        File notes = write("notes.txt", new byte[0], "00:00:01,000 --> 00:00:02,000\nHi\n", "UTF-8");
        // SubRip-looking content in a .txt file is refused with IllegalArgumentException. A .srt
        // holding only "1" fails with IOException, and neither call leaves a track behind.
        assertThrows(IllegalArgumentException.class, () -> driver.addTimedTextSource(notes, null, false));
        File tiny = write("tiny.srt", new byte[0], "1\n", "UTF-8");
        assertThrows(IOException.class, () -> driver.addTimedTextSource(tiny, null, false));
        assertTrue(driver.getTimedTextTrackInfo().isEmpty());
    }
}

/*
 * Plain JUnit tests of SeekCommand cover when the video and audio halves count as done, how an
 * adjusted time takes over from the requested one, and how the target time follows where the video
 * landed for a SeekType seek.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeekCommandTest {

    @Test
    public void isDoneOnlyOnceBothHalvesAreMarkedAndTheCompletingMarkSaysSo() {
        // markVideoDone returns false because audio is still pending. markAudioDone returns true
        // as the mark that completes the command.
        SeekCommand command = new SeekCommand(5000000L, false);
        assertFalse(command.markVideoDone());
        assertFalse(command.isDone());
        assertTrue(command.isVideoDone());
        assertFalse(command.isAudioDone());

        assertTrue(command.markAudioDone());
        assertTrue(command.isDone());
    }

    @Test
    public void theAdjustedTimeReplacesTheRequestedOneOnlyOnceSet() {
        SeekCommand command = new SeekCommand(5000000L, true);
        assertEquals(5000000L, command.getTimeUs());
        assertTrue(command.isFastSeek());

        // Once set, the adjusted 4800000 is what getTimeUs returns. getRequestedTimeUs keeps the
        // original 5000000.
        command.setAdjustedTimeUs(4800000L);
        assertEquals(4800000L, command.getTimeUs());
        assertEquals(5000000L, command.getRequestedTimeUs());
    }

    @Test
    public void audioFollowsTheTimeTheVideoLandedOn() {
        SeekCommand command = new SeekCommand(7000000L, SeekType.VIDEO_AUDIO_PREVIOUS_SYNC);
        assertEquals(7000000L, command.getTargetTimeUs());
        assertEquals(SeekProgress.INITIAL, command.getProgress());

        // After the landed video time and VIDEO_FRAME_SEEKED are set, the target becomes 6500000
        // rather than the requested 7000000, and the type is unchanged.
        command.setSeekedVideoTimeUs(6500000L);
        command.setProgress(SeekProgress.VIDEO_FRAME_SEEKED);
        assertEquals(6500000L, command.getTargetTimeUs());
        assertEquals(SeekType.VIDEO_AUDIO_PREVIOUS_SYNC, command.getType());
    }
}

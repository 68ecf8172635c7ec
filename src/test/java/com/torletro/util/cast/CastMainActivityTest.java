package com.torletro.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torletro.mediacloud.model.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastMainActivityTest {

    @Test
    public void castClickWithNoDeviceSendsNothing() {
        // The intent layout.CastClickListener builds for the playing track (request code 110).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CastMainActivity.class)
                .putExtra("mediaType", MediaType.Music.value)
                .putExtra("playToUrl", "http://127.0.0.1:8200/Audio/7.mp3")
                .putExtra("thumbnailUrl", "")
                .putExtra("title", "Song")
                .putExtra("progress", 25)
                .putExtra("duration", 120000)
                .putExtra("MIME", "audio/mpeg")
                .putExtra("album", "Album")
                .putExtra("artist", "Artist");
        CastMainActivity activity = Robolectric.buildActivity(CastMainActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

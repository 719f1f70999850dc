package com.lansalix.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void aClipEndsWithAudioEndAndAMissingClipReportsNothing() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The host player knows a clip by the asset's place in the package: 50 ms long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor clip = act.getAssets().openFd("klug/audio/beep.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(),
                clip.getLength()), new ShadowMediaPlayer.MediaInfo(50, 0));
        clip.close();

        final int[] ends = {0};
        AudioPlayer player = new AudioPlayer(act);
        player.act = () -> ends[0]++;

        player.play("missing.wav");
        player.play("beep.wav", 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("still playing, or in the pause after", 0, ends[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, ends[0]);

        player.play("missing.wav");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ends[0]);
    }
}

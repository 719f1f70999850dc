package com.rendato.connect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioSystemTest {

    String failures() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReflectionUtil")) {
            sb.append(item.msg.replaceAll("(Exception).*", "$1")).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void reachesThePlatformClassAndGivesTheDefaultForWhatItLacks() {
        AudioSystem audioSystem = new AudioSystem();
        assertEquals(android.media.AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP,
                audioSystem.getConstantIntValue("DEVICE_OUT_BLUETOOTH_A2DP"));
        audioSystem.getForceUse(1);
        audioSystem.setStreamVolumeIndex(AudioSystem.STREAM_MUSIC, 5, 2);
        assertFalse(audioSystem.getMasterMute());
        assertEquals("", failures());

        // SDK 35 has no getStreamVolumeIndex(int), no setRingerMode, no such constant
        assertEquals(0, audioSystem.getStreamVolumeIndex(AudioSystem.STREAM_MUSIC));
        audioSystem.setRingerMode(2, 0);
        assertEquals(0, audioSystem.getConstantIntValue("NO_SUCH_CONSTANT"));
        assertEquals("getStreamVolumeIndex failed: java.lang.NoSuchMethodException\n"
                + "setRingerMode failed: java.lang.NoSuchMethodException\n"
                + "getConstantValue failed: java.lang.NoSuchFieldException\n", failures());
    }

    @Test
    public void streamConstantsAreThePlatformsStreams() {
        AudioSystem audioSystem = new AudioSystem();
        assertEquals(audioSystem.getConstantIntValue("STREAM_MUSIC"), AudioSystem.STREAM_MUSIC);
        assertEquals(audioSystem.getConstantIntValue("STREAM_NOTIFICATION"), AudioSystem.STREAM_NOTIFICATION);
    }
}

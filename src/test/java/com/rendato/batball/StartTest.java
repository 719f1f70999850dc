package com.rendato.batball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rendato.arya.comm.utils.mikoProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.ParentApp;
import phone.Phone;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A fresh interface and properties; the parent app installed; Wi-Fi and mobile networks named, Wi-Fi up. */
    static void freshProgram() throws Exception {
        Field instance = AndroidUnityInterface.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field properties = mikoProperties.class.getDeclaredField("properties");
        properties.setAccessible(true);
        properties.set(null, null);
        AndroidUnityInterface.expression_exit = false;
        ParentApp.install();
        Phone.network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
    }

    @Before
    public void setUp() throws Exception {
        freshProgram();
    }

    @Test
    public void startWiresTheInterfaceAndDestroyShutsDown() throws Exception {
        ActivityController<MainActivity_SpeechSythesis> controller =
                Robolectric.buildActivity(MainActivity_SpeechSythesis.class).setup();
        MainActivity_SpeechSythesis activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        assertSame(activity, ui.act);
        assertSame(activity, ui.act_callback);
        assertTrue(ui.bluetooth_flag);
        assertTrue(ui.social.getInteractionMode());
        assertFalse(ui.social.getOfflineMode());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max * 90 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(Arrays.asList(Arrays.asList("/notificationupdate", "com.rendato.batball", "Miko isn't connected")),
                ParentApp.queries.stream().map(q -> Arrays.asList(q.get(0), q.get(1), q.get(3))).collect(Collectors.toList()));

        AndroidUnityData init = new AndroidUnityData();
        init.setCode(AndroidUnityInterface.INIT_TTS);
        ui.getEvent(init);
        assertNotNull(ui.social.synthesis);
        controller.destroy();
        assertNull(ui.social.synthesis);
        assertTrue(AndroidUnityInterface.expression_exit);
    }
}

package com.rendato.batball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.rendato.arya.comm.utils.mikoProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The parent app's provider: keeps the projection of every query. */
    public static class Notifications extends ContentProvider {
        static final List<List<String>> queries = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            queries.add(Arrays.asList(uri.getPath(), projection[0], projection[2]));
            return null;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A fresh interface and properties; the parent app installed; Wi-Fi and mobile networks named, Wi-Fi up. */
    static void freshProgram() throws Exception {
        Field instance = AndroidUnityInterface.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field properties = mikoProperties.class.getDeclaredField("properties");
        properties.setAccessible(true);
        properties.set(null, null);
        AndroidUnityInterface.expression_exit = false;
        PackageInfo parent = new PackageInfo();
        parent.packageName = "com.miko.parent";
        parent.applicationInfo = new ApplicationInfo();
        parent.applicationInfo.packageName = parent.packageName;
        parent.applicationInfo.dataDir = RuntimeEnvironment.getApplication().getDataDir().getParent() + "/com.miko.parent";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(parent);
        ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    static NetworkInfo network(int type, String name, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Before
    public void setUp() throws Exception {
        freshProgram();
        Notifications.queries.clear();
        Robolectric.setupContentProvider(Notifications.class, "com.miko");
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
                Notifications.queries);

        AndroidUnityData init = new AndroidUnityData();
        init.setCode(AndroidUnityInterface.INIT_TTS);
        ui.getEvent(init);
        assertNotNull(ui.social.synthesis);
        controller.destroy();
        assertNull(ui.social.synthesis);
        assertTrue(AndroidUnityInterface.expression_exit);
    }
}

package com.boot.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.example.bootloadertestf.BootCallback;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.server.RestStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    static final String ROBOT = "MIKO_AB12";
    Activity act;
    RestStandIn server;
    File files;
    UserDetails user = new UserDetails();
    final LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    final List<Integer> progress = new CopyOnWriteArrayList<>();
    final List<Integer> unityCodes = new CopyOnWriteArrayList<>();
    final BootCallback callback = new BootCallback() {
        public void downloadStatus(int total, int current, int p) { progress.add(p); }
        public void bootCallback(boolean ok) { results.add(ok); }
        public void sendEventUnity(int code) { unityCodes.add(code); }
    };

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo parent = new PackageInfo();
        parent.packageName = "com.miko.parent";
        parent.applicationInfo = new ApplicationInfo();
        parent.applicationInfo.packageName = parent.packageName;
        parent.applicationInfo.dataDir = Files.createTempDirectory("parent").toString();
        shadowOf(act.getPackageManager()).installPackage(parent);
        // the phone is on Wi-Fi
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        files = Files.createTempDirectory("updates").toFile();
        server = new RestStandIn(mikoProperties.getInstance(act).getKey4(), files);
        server.addRobot(ROBOT);
        user.setUsername("parent@example.com");
        user.setPassword("secret");
        user.setBotname(ROBOT);
        user.setNBotname(ROBOT);
    }

    void network(int type, String name, boolean up) {
        NetworkInfo n = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(n, "mTypeName", name);
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, n);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    void addFile(String name, byte[] data) throws Exception {
        Files.write(new File(files, name).toPath(), data);
    }

    byte[] zip(String... names) throws Exception {
        File f = File.createTempFile("content", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.getBytes());
            }
        }
        return Files.readAllBytes(f.toPath());
    }

    Object recordVersion(String game) {
        return server.robots.get(ROBOT).get(game).get("iVersion");
    }

    @Test
    public void checkForUpdateTellsWhetherTheRobotNeedsOne() throws Exception {
        addFile("content.zip", zip("a.txt"));
        server.addGame("content", "download", "1", "2", "content.zip", "", 0);
        BootDownload d = new BootDownload(act, callback);

        // a robot the server has no record of yet gets them, and is told to update
        assertTrue(d.checkForUpdate(user));
        assertEquals("1", recordVersion("content"));
        assertTrue(d.checkForUpdate(user));
        server.robots.get(ROBOT).get("content").put("iVersion", "2");
        assertFalse(d.checkForUpdate(user));

        user.setNBotname("MIKO_FFFF");
        assertFalse(d.checkForUpdate(user));
        user.setNBotname(ROBOT);
        server.robots.get(ROBOT).get("content").put("iVersion", "1");
        server.stop();
        assertFalse(d.checkForUpdate(user));
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        assertFalse(d.checkForUpdate(user));
    }

    @Test
    public void contentIsUnpackedIntoTheBaseFolderButNoEntryMayLeaveIt() throws Exception {
        addFile("content.zip", zip("audio/hello.txt", "lessons/one.txt"));
        server.addGame("content", "download", "1", "2", "content.zip", "", 0);
        BootDownload d = new BootDownload(act, callback);
        assertTrue(d.checkForUpdate(user));
        d.startUpdateProcess(ROBOT, ROBOT);
        assertEquals(true, results.poll(30, TimeUnit.SECONDS));
        File base = new File(Environment.getExternalStorageDirectory(), ".klug");
        assertEquals("audio/hello.txt", new String(Files.readAllBytes(new File(base, "audio/hello.txt").toPath())));
        assertTrue(new File(base, "lessons/one.txt").exists());
        assertFalse(new File(base, "content_v2").exists());
        assertEquals("2", recordVersion("content"));
        assertEquals(100, (int) progress.get(progress.size() - 1));

        addFile("evil.zip", zip("../evil.txt"));
        server.addGame("content", "download", "1", "3", "evil.zip", "", 0);
        d.startUpdateProcess(ROBOT, ROBOT);
        assertEquals(false, results.poll(30, TimeUnit.SECONDS));
        assertFalse(new File(base.getParentFile(), "evil.txt").exists());
        assertEquals("2", recordVersion("content"));
    }

    @Test
    public void aDownloadThatDoesNotMatchItsHashEndsTheUpdate() throws Exception {
        addFile("firmware.bin", new byte[10000]);
        server.addGame("firmware", "firmware", "1", "2", "firmware.bin", "", 0);
        BootDownload d = new BootDownload(act, new BootCallback() {
            public void downloadStatus(int total, int current, int p) {
                // the file changes on the server after its hash was given
                try { if (p == 0) addFile("firmware.bin", new byte[9999]); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void bootCallback(boolean ok) { results.add(ok); }
            public void sendEventUnity(int code) { }
        });
        assertTrue(d.checkForUpdate(user));
        d.startUpdateProcess(ROBOT, ROBOT);
        assertEquals(false, results.poll(30, TimeUnit.SECONDS));
        assertEquals("1", recordVersion("firmware"));
    }

    @Test
    public void anAppUpdateSendsUnityToThePlayStore() throws Exception {
        server.addGame("app", "apk", "1", "3.3.0", "app.txt", act.getPackageName(), 0);
        addFile("app.txt", new byte[0]);
        BootDownload d = new BootDownload(act, callback);
        assertTrue(d.checkForUpdate(user));
        d.startUpdateProcess(ROBOT, ROBOT);
        assertEquals(true, results.poll(30, TimeUnit.SECONDS));
        assertEquals(0x41, (int) unityCodes.get(0));
        Intent market = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.rendato.batball", market.getDataString());
    }
}

package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rendato.acattsandroidsdkdemo.AndroidUnityInterface.*;
import static rendato.acattsandroidsdkdemo.RobotJobsTest.await;
import static rendato.acattsandroidsdkdemo.RobotJobsTest.unity;
import static rendato.acattsandroidsdkdemo.RobotJobsTest.until;
import static phone.Phone.network;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.boot.download.BootDownload;
import com.example.bootloadertestf.BootCallback;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.robot.RobotStandIn;
import com.rendato.server.RestStandIn;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;

import phone.ParentApp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server's jobs as Unity starts them through getEvent, with the REST and robot stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    static final String NAME = "Miko_AB12", USER = "kid@example.com";
    RobotStandIn robot;
    RestStandIn server;
    File files;
    AndroidUnityInterface ui;

    @Before
    public void setUp() throws Exception {
        ParentApp.install();
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        robot = RobotStandIn.pair("miko", "00:11:22:33:AB:12");
        AndroidUnityInterface.instance = null;
        ReflectionHelpers.setStaticField(mikoProperties.class, "properties", null);
        UnityPlayer.messages.clear();
        ui = AndroidUnityInterface.getInstance();
        ui.act = Robolectric.buildActivity(Activity.class).setup().get();
        ui.setBluetooth(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);   // the program turns it on
        files = Files.createTempDirectory("updates").toFile();
        server = new RestStandIn(AndroidUnityInterface.p.getNetURL(), files);
        server.addRobot(NAME);
        event(USER_DETAILS, "{\"username\":\"" + USER + "\",\"password\":\"secret\",\"botname\":\"" + NAME + "\",\"nbotname\":\"" + NAME + "\"}", false);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        ui.social.stopbootLoaderThread();
        ui.social.binterface.shutDown();
        Object bootloader = ReflectionHelpers.getField(ui.downloader, "bootloader");
        ((ApplicationLayer) ReflectionHelpers.getField(bootloader, "applicationLayer")).shutDown();
        robot.stop();
    }

    void event(int code, String text, boolean flag) {
        AndroidUnityData data = new AndroidUnityData();
        data.setCode(code);
        data.setText(text);
        data.setFlag(flag);
        ui.getEvent(data);
    }

    /** Offers an update of this type and file, newer than what robots have. */
    byte[] offer(String type, String file, byte[] data, String description, int rangeMin) throws Exception {
        Files.write(new File(files, file).toPath(), data);
        server.addGame(type, type, "1", "2", file, description, rangeMin);
        return data;
    }

    static byte[] random(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    static byte[] zip(String... names) throws Exception {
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
        return server.robots.get(NAME).get(game).get("iVersion");
    }

    /** Unity checks for updates (a new robot gets its records), then starts the update. */
    boolean update(long millis) throws Exception {
        event(CHECK_UPDATE, "", false);
        assertTrue(unity(CHECK_UPDATE).get(0).getFlag());
        event(START_UPDATE, "", false);
        return await(START_UPDATE, millis).getFlag();
    }

    /** Connects the robot (a link the last test dropped may still tell Unity so). */
    void connect() throws Exception {
        event(ROBOT_CONNECT, NAME, false);
        until(() -> unity(ROBOT_CONNECT).stream().anyMatch(AndroidUnityData::getFlag), 8000);
    }

    String lastProgress() {
        return unity(DOWNLOAD_STATUS).get(unity(DOWNLOAD_STATUS).size() - 1).getText();
    }

    @Test
    public void checkForUpdateTellsUnityWhetherTheRobotNeedsOne() throws Exception {
        offer("download", "content.zip", zip("a.txt"), "", 0);
        event(CHECK_UPDATE, "", false);
        assertEquals("1", recordVersion("download"));
        event(CHECK_UPDATE, "", false);
        server.robots.get(NAME).get("download").put("iVersion", "2");
        event(CHECK_UPDATE, "", false);
        // the server's flag "0" makes the update mandatory, even for a robot that holds a newer version
        server.robots.get(NAME).get("download").put("iVersion", "3");
        event(CHECK_UPDATE, "", false);
        server.robots.get(NAME).get("download").put("iVersion", "1");
        event(USER_DETAILS, "{\"username\":\"" + USER + "\",\"botname\":\"" + NAME + "\",\"nbotname\":\"Miko_FFFF\"}", false);
        event(CHECK_UPDATE, "", false);
        event(USER_DETAILS, "{\"username\":\"" + USER + "\",\"botname\":\"" + NAME + "\",\"nbotname\":\"" + NAME + "\"}", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        event(CHECK_UPDATE, "", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        server.stop();
        event(CHECK_UPDATE, "", false);
        boolean[] got = new boolean[7];
        for (int i = 0; i < 7; i++) got[i] = unity(CHECK_UPDATE).get(i).getFlag();
        assertArrayEquals(new boolean[] {true, true, false, true, false, false, false}, got);
    }

    @Test
    public void firmwareIsFlashedToTheRobotInChunksAndRecorded() throws Exception {
        byte[] firmware = offer("firmware", "firmware.bin", random(10000), "", 0);
        assertTrue(update(60000));
        assertArrayEquals(firmware, robot.firmware.toByteArray());
        assertFalse(robot.inBootloader);
        assertEquals("2", recordVersion("firmware"));
        assertEquals("1:1:100", lastProgress());
        assertTrue(unity(DOWNLOAD_STATUS).size() > 3);
    }

    @Test
    public void imagesAreFlashedFromTheirFirstChunkUntilTheRobotReportsSuccess() throws Exception {
        byte[] images = offer("game", "images.bin", random(10000), "", 7);
        robot.inBootloader = true;
        assertTrue(update(30000));
        assertEquals(Arrays.asList(7, 8, 9), new java.util.ArrayList<>(robot.imageChunks.keySet()));
        assertArrayEquals(Arrays.copyOfRange(images, 4096, 8192), robot.imageChunks.get(8));
        assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(images, 8192, 10000), 4096), robot.imageChunks.get(9));
        assertEquals("2", recordVersion("game"));
        assertEquals("1:1:100", lastProgress());
    }

    @Test
    public void contentIsUnpackedIntoTheBaseFolderButNoEntryMayLeaveIt() throws Exception {
        offer("download", "content.zip", zip("audio/hello.txt", "lessons/one.txt"), "", 0);
        assertTrue(update(20000));
        File base = new File(Environment.getExternalStorageDirectory(), ".klug");
        assertEquals("audio/hello.txt", new String(Files.readAllBytes(new File(base, "audio/hello.txt").toPath())));
        assertTrue(new File(base, "lessons/one.txt").exists());
        assertFalse(new File(base, "download_v2").exists());
        assertEquals("2", recordVersion("download"));

        UnityPlayer.messages.clear();
        Files.write(new File(files, "evil.zip").toPath(), zip("../evil.txt"));
        server.addGame("download", "download", "1", "3", "evil.zip", "", 0);
        assertFalse(update(20000));
        assertFalse(new File(base.getParentFile(), "evil.txt").exists());
        assertEquals("2", recordVersion("download"));
    }

    @Test
    public void anAppUpdateSendsUnityToThePlayStore() throws Exception {
        Files.write(new File(files, "app.txt").toPath(), new byte[1]);
        server.addGame("apk", "apk", "1", "3.3.0", "app.txt", ui.act.getPackageName(), 0);   // this app is 3.2.19
        assertTrue(update(20000));
        assertEquals(1, unity(0x41).size());
        Intent market = shadowOf(ui.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.rendato.batball", market.getDataString());
    }

    @Test
    public void aDownloadThatDoesNotMatchItsHashEndsTheUpdate() throws Exception {
        offer("firmware", "firmware.bin", random(10000), "", 0);
        final List<Boolean> results = new CopyOnWriteArrayList<>();
        BootDownload d = new BootDownload(ui.act, new BootCallback() {
            public void downloadStatus(int total, int current, int p) {
                // the file changes on the server after its hash was given
                try { if (p == 0) offer("firmware", "firmware.bin", random(9999), "", 0); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void bootCallback(boolean ok) { results.add(ok); }
            public void sendEventUnity(int code) { }
        });
        assertTrue(d.checkForUpdate(ui.getUserData()));
        d.startUpdateProcess(NAME, NAME);
        assertEquals(Arrays.asList(false), results);
        assertEquals("1", recordVersion("firmware"));
        assertTrue(robot.frames.isEmpty());
    }

    boolean analytics(String type, String value) {
        synchronized (server) {
            for (Map<String, String> row : server.analytics) {
                if (USER.equals(row.get("user")) && row.get("type").equals(type) && (value == null || row.get("value").equals(value))) return true;
            }
        }
        return false;
    }

    @Test
    public void robotAndA2dpConnectionsReachTheServersAnalytics() throws Exception {
        connect();
        ui.social.connectStatus(false);
        until(() -> analytics("ROBOT_CONNECTION_SUCCESSFUL:" + NAME + ":" + ui.mobile_name, "1")
                && analytics("A2DP_CONNECT_ERROR:" + NAME + ":" + ui.mobile_name, "1"), 5000);
    }

    @Test
    public void statsUploadSendsTheRobotsNameRuntimeBatteryAndTemperature() throws Exception {
        robot.battery = 380;
        robot.temperature = 36;
        robot.iMotorRuntime = 321;
        connect();
        event(START_STATS, "", true);
        await(ROBOT_STATS, 4000);
        event(START_STATS, "", false);
        ui.stats.updateStats();   // the stats timer's upload, every 90th tick
        until(() -> { synchronized (server) { return !server.stats.isEmpty(); } }, 10000);
        Map<String, String> row = server.stats.get(0);
        assertEquals(Arrays.asList(NAME, "321", "380", "36"),
                Arrays.asList(row.get("robot"), row.get("rMotorTime"), row.get("battery"), row.get("temperature")));
    }

    @Test
    public void speedTestPostsDownloadPingAndUploadFigures() throws Exception {
        event(SPEED_TEST, "", false);
        until(() -> analytics("Upload_Internet_Speed", null), 30000);
        assertTrue(analytics("Ping_Speed", null));
        for (Map<String, String> row : server.analytics) {
            if (USER.equals(row.get("user")) && row.get("type").endsWith("Internet_Speed")) assertTrue(row.toString(), Double.parseDouble(row.get("value")) > 0);
        }
    }

    @Test
    public void downloadSpeedCountsTheTimeTheFilesTake() throws Exception {
        // each file's headers come at once, its 1024 bytes 300 ms later
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 1024);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            ex.getResponseBody().write(new byte[1024]);
            ex.close();
        });
        slow.start();
        try {
            // four files of 1024 bytes take at least 1.2 s
            double speed = GetInternetSpeed.get_download_speed("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            assertTrue(String.valueOf(speed), speed > 0 && speed <= 4 * 1024 / 1200.0 / 1024);
        } finally {
            slow.stop(0);
        }
    }
}

package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.robot.RobotStandIn;
import com.rendato.server.RestStandIn;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

import phone.ParentApp;
import phone.Phone;

/** The robot's jobs as Unity starts them through getEvent, with the robot stand-in on the link. */
@RunWith(RobolectricTestRunner.class)
public class RobotJobsTest {

    static final String NAME = "Miko_AB12";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final List<SocialInteraction_SpeechChat> links = new ArrayList<>();
    RobotStandIn robot;
    AndroidUnityInterface ui;

    @Before
    public void setUp() {
        ParentApp.install();
        robot = RobotStandIn.pair("miko", "00:11:22:33:AB:12");
        start();
    }

    /** A fresh program, the phone's Bluetooth off (turning it on takes 3 s, restarting it 6). */
    void start() {
        AndroidUnityInterface.instance = null;
        ReflectionHelpers.setStaticField(mikoProperties.class, "properties", null);
        UnityPlayer.messages.clear();
        ParentApp.queries.clear();
        ui = AndroidUnityInterface.getInstance();
        ui.act = Robolectric.buildActivity(Activity.class).setup().get();
        ui.setBluetooth(true);
        links.add(ui.social);
        shadowOf(adapter).setEnabled(false);
    }

    @After
    public void tearDown() throws InterruptedException {
        for (SocialInteraction_SpeechChat s : links) {
            s.stopbootLoaderThread();
            s.binterface.shutDown();
        }
        robot.stop();
    }

    void event(int code, String text, boolean flag) {
        AndroidUnityData data = new AndroidUnityData();
        data.setCode(code);
        data.setText(text);
        data.setFlag(flag);
        if (text.length() <= 100) data.setBdata(SocialInteraction_SpeechChat.generate100ByteData(text));
        ui.getEvent(data);
    }

    /** What Unity got under this code, in order. */
    static List<AndroidUnityData> unity(int code) {
        List<AndroidUnityData> got = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) {
                if (m.startsWith("AndroidUnityInterface.sendEvent(")) {
                    AndroidUnityData d = new Gson().fromJson(m.substring(32, m.length() - 1), AndroidUnityData.class);
                    if (d.getCode() == code) got.add(d);
                }
            }
        }
        return got;
    }

    static void until(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static AndroidUnityData await(int code, long millis) throws InterruptedException {
        until(() -> !unity(code).isEmpty(), millis);
        return unity(code).get(0);
    }

    void connect() throws InterruptedException {
        event(AndroidUnityInterface.ROBOT_CONNECT, NAME, false);
        assertTrue(await(AndroidUnityInterface.ROBOT_CONNECT, 15000).getFlag());
    }

    String frame(int i) {
        return robot.frames.get(i).substring(0, 20);
    }

    @Test
    public void robotConnectLinksTheNamedRobotAndAnUnknownNameFails() throws Exception {
        connect();
        assertTrue(adapter.isEnabled());
        assertTrue(ui.social.binterface.transportLayer.isConnected());
        assertTrue(ui.bluetooth_status);

        start();
        event(AndroidUnityInterface.ROBOT_CONNECT, "Miko_CD34", false);
        assertFalse(await(AndroidUnityInterface.ROBOT_CONNECT, 15000).getFlag());
        assertFalse(ui.social.binterface.transportLayer.isConnected());
        until(() -> ParentApp.statuses().contains("Botly isn't connected"), 2000);
    }

    @Test
    public void handshakeAfterA2dpTargetConnectsBootloaderRecordsAndDisconnectsSilenceDisconnects() throws Exception {
        connect();
        ui.social.connectStatus(true);   // the A2DP step reports success
        assertTrue(await(AndroidUnityInterface.A2DP_CONNECT, 5000).getFlag());
        assertEquals("<LOOPBACK_TEST_BYTE>", frame(0));
        assertEquals("<MODR>XXXXXXXXXXXXXX", frame(1));
        until(() -> ParentApp.statuses().contains("Botly is connected"), 2000);

        // the robot is in its bootloader: its firmware record goes back to version 0, no A2DP_CONNECT,
        // the link is dropped
        start();
        Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        Phone.network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        RestStandIn rest = new RestStandIn(mikoProperties.getInstance(ui.act).getNetURL(), Files.createTempDirectory("updates").toFile());
        try {
            rest.addRobot("MIKO_AB12");
            rest.addGame("F1", "firmware", "1", "2", "firmware.bin", "firmware", 0);
            ReflectionHelpers.setField(ui.downloader, "NrobotName", "MIKO_AB12");   // as CHECK_UPDATE left them
            ui.downloader.firmware_gameID = "F1";
            robot.inBootloader = true;
            connect();
            UnityPlayer.messages.clear();
            ui.social.connectStatus(true);
            assertFalse(await(AndroidUnityInterface.ROBOT_CONNECT, 5000).getFlag());
            assertEquals("0", rest.robots.get("MIKO_AB12").get("F1").get("iVersion"));
        } finally {
            rest.stop();
        }
        assertTrue(unity(AndroidUnityInterface.A2DP_CONNECT).isEmpty());
        assertEquals("<MODR>XXXXXXXXXXXXXX", frame(robot.frames.size() - 1));

        // a robot that never answers: the loopback's ack wait ends the link
        robot.stop();
        ShadowBluetoothDevice.reset();
        start();
        connect();
        UnityPlayer.messages.clear();
        ReflectionHelpers.setField(ui.social.binterface.transportLayer, "ack_timeout_ms", 500);
        ui.social.connectStatus(true);
        assertFalse(await(AndroidUnityInterface.ROBOT_CONNECT, 5000).getFlag());
        assertTrue(unity(AndroidUnityInterface.A2DP_CONNECT).isEmpty());
    }

    @Test
    public void aSecondA2dpConnectionInOneSessionShakesHandsAgain() throws Exception {
        connect();
        ui.social.connectStatus(true);
        assertTrue(await(AndroidUnityInterface.A2DP_CONNECT, 5000).getFlag());
        UnityPlayer.messages.clear();
        ui.social.connectStatus(true);
        assertTrue(await(AndroidUnityInterface.A2DP_CONNECT, 5000).getFlag());
        assertEquals("<MODR>XXXXXXXXXXXXXX", frame(robot.frames.size() - 1));
    }

    @Test
    public void aRobotSilentPastTheHandshakesFiveSecondsIsDisconnectedOnce() throws Exception {
        connect();
        robot.stop();   // it answers nothing more, the loopback test included
        ReflectionHelpers.setField(ui.social.binterface.transportLayer, "ack_timeout_ms", 500);
        UnityPlayer.messages.clear();
        ui.social.connectStatus(true);
        // the loopback's ack wait ends the link, then the handshake's five seconds run out
        until(() -> unity(AndroidUnityInterface.ROBOT_CONNECT).size() >= 2, 10000);
        Thread.sleep(1000);
        assertEquals(2, unity(AndroidUnityInterface.ROBOT_CONNECT).size());
        assertFalse(unity(AndroidUnityInterface.ROBOT_CONNECT).get(1).getFlag());
    }

    @Test
    public void commandsReachTheRobotAsAckedFramesAndItsRepliesReachTheProgram() throws Exception {
        String expression = "{\"rx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"pattern\":1,\"rate\":0,\"color\":2,\"time\":0}]},"
                + "\"mx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"id\":1,\"linear\":20,\"angular\":0,\"time\":500}]}}";
        List<String> expected = new ArrayList<>();
        for (byte[] f : AndroidUnityInterface.loadExpressionString(expression).packData()) {
            expected.add(new String(f, StandardCharsets.ISO_8859_1));
        }
        expected.add(new String(SocialInteraction_SpeechChat.generate100ByteData("VEL2=1"), StandardCharsets.ISO_8859_1));
        connect();

        event(AndroidUnityInterface.PLAY_EXPRESSION, expression, false);
        event(AndroidUnityInterface.MOTION_PLAY2, "VEL2=1", false);

        until(() -> robot.frames.size() == 3, 2000);
        assertEquals(expected, robot.frames);
        assertEquals("RGB1=", expected.get(0).substring(0, 5));
        assertEquals("VEL1=", expected.get(1).substring(0, 5));
        assertTrue(await(AndroidUnityInterface.MOTION_PLAY, 2000).getText().startsWith("CPL=1X"));
        assertTrue(ui.social.binterface.transportLayer.isConnected());   // a frame left unacked drops the link

        robot.event("FALST=1");
        until(() -> ui.fallstatus == 1, 2000);
        robot.event("COUNT=42");
        until(() -> ui.encoderCountPointer == 1, 2000);
        assertEquals(42, ui.encoderCount[0]);
        ui.two_wheel_flag = true;
        robot.event("MSTAT=3");
        until(() -> ui.mstat == 1, 2000);
        assertFalse(ui.two_wheel_flag);
    }

    @Test
    public void robotDisconnectWithNoClipPlayedShutsTheLink() throws Exception {
        connect();
        event(AndroidUnityInterface.INIT_TTS, "", false);
        event(AndroidUnityInterface.ROBOT_DISCONNECT, "", false);
        robot.event("FALST=1");   // nothing reads the link any more
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ui.fallstatus);
    }

    @Test
    public void stopAllWithNoClipPlayedEndsTheExpressionAndTheNextBeginsWithTheMotionStop() throws Exception {
        connect();
        event(AndroidUnityInterface.INIT_TTS, "", false);
        String waitThenMove = "{\"dx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"length\":11,\"time\":0,\"data\":\"DELAY:60000\"}]},"
                + "\"mx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"id\":1,\"linear\":20,\"angular\":0,\"time\":500}]}}";
        AndroidUnityInterface.delay_complete = true;
        Thread playing = new Thread(() -> event(AndroidUnityInterface.PLAY_EXPRESSION, waitThenMove, false));
        playing.start();
        until(() -> !AndroidUnityInterface.delay_complete, 2000);   // in the delay

        event(AndroidUnityInterface.STOP_ALL, "", false);
        playing.join(2000);
        assertFalse(playing.isAlive());
        event(AndroidUnityInterface.PLAY_EXPRESSION, AndroidUnityInterface.const_green, false);
        until(() -> robot.frames.size() == 2, 2000);
        assertEquals("VEL2=", frame(0).substring(0, 5));   // no VEL1: the motion after the delay never went
        assertEquals(new String(AndroidUnityInterface.loadExpressionString(AndroidUnityInterface.const_green).packData().get(0),
                StandardCharsets.ISO_8859_1), robot.frames.get(1));
    }

    @Test
    public void statsPollTheRobotEveryTenSecondsAndReportItsState() throws Exception {
        robot.battery = 362;
        robot.temperature = 37;
        robot.iMotorRuntime = 1234;
        connect();

        event(AndroidUnityInterface.START_STATS, "", true);
        until(() -> !unity(AndroidUnityInterface.ROBOT_STATS).isEmpty(), 4000);
        long first = System.currentTimeMillis();
        assertEquals("GETSTXXXXXXXXXXXXXXX", frame(0));
        Stats stats = ui.stats;
        assertEquals(362, stats.battLevel);
        assertFalse(stats.getChargerStatus());
        assertEquals(1234, stats.iMotorRunTime);
        assertEquals(0, stats.uMotorRunTime);
        assertEquals(37, stats.botTemp);
        assertEquals("5", unity(AndroidUnityInterface.ROBOT_STATS).get(0).getText());
        assertTrue(await(AndroidUnityInterface.BATTERY_LEVEL, 1000).getFlag());

        until(() -> unity(AndroidUnityInterface.ROBOT_STATS).size() == 2, 12000);
        assertTrue(System.currentTimeMillis() - first > 8000);
        assertEquals("GETSTXXXXXXXXXXXXXXX", frame(1));
        assertEquals(1, unity(AndroidUnityInterface.BATTERY_LEVEL).size());   // low battery is told once
        event(AndroidUnityInterface.START_STATS, "", false);
    }
}

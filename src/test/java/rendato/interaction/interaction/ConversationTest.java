package rendato.interaction.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.batball.MainActivity_SpeechSythesis;
import com.rendato.server.ChatStandIn;
import com.rendato.robot.RobotStandIn;
import com.rendato.server.RestStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.DatabaseHandler;

import phone.ParentApp;
import phone.Phone;

/** The conversation's jobs, from Unity's events through the chat and REST stand-ins and back. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    static final String WEB_URL = "ws://127.0.0.1:18081", NET_URL = "http://127.0.0.1:18080";

    /** A fresh interface and properties, the parent app installed, the phone on Wi-Fi. */
    static void freshProgram() throws Exception {
        for (Field f : Arrays.asList(AndroidUnityInterface.class.getDeclaredField("instance"),
                mikoProperties.class.getDeclaredField("properties"))) {
            f.setAccessible(true);
            f.set(null, null);
        }
        AndroidUnityInterface.expression_exit = false;
        UnityPlayer.messages.clear();
        ParentApp.install();
        Phone.network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
    }

    ChatStandIn chat;
    RestStandIn rest;
    AndroidUnityInterface ui;
    SocialInteraction_SpeechChat social;

    @Before
    public void setUp() throws Exception {
        freshProgram();
        rest = new RestStandIn(NET_URL, new File("target"));
        rest.addUser("kid", "secret", "Kid");
        chat = new ChatStandIn(WEB_URL, 1);
        chat.start();
        Robolectric.buildActivity(MainActivity_SpeechSythesis.class).setup();
        run(100);
        ui = AndroidUnityInterface.getInstance();
        social = ui.social;
        ui.setBluetooth(false);   // no robot unless a test pairs one
    }

    @After
    public void tearDown() throws Exception {
        // the program's threads end (one last INTERNET_LOSS from its internet check may follow)
        if (social != null) {
            social.doEndPressed = true;
            social.runnable_break = true;
            social.replyMonitorBreak = true;
        }
        if (chat != null) chat.stop();
        if (rest != null) rest.stop();
        // recognition stops, what it still plays stops, and its delays end now rather than in a later test
        AndroidUnityInterface.expression_exit = true;
        if (social != null && social.speechreco != null) social.speechreco.shutdown();
        run(1200);
        if (social != null) social.delay_stop();
    }

    void event(String code, String text) throws Exception {
        AndroidUnityData data = new AndroidUnityData();
        data.setCode(AndroidUnityInterface.class.getField(code).getInt(null));
        data.setText(text);
        data.setFlag(text.equals("true"));
        ui.getEvent(data);
        run(100);
    }

    /** Unity hands over the user and starts speech; the client logs in. */
    void login() throws Exception {
        startSpeech();
        waitFor("AndroidUnityInterface.startTutorial(");
    }

    void startSpeech() throws Exception {
        event("USER_DETAILS", "{\"username\":\"kid\",\"password\":\"secret\",\"botname\":\"MIKO_AB12\",\"nbotname\":\"MIKO_AB12\"}");
        event("INIT_TTS", "");
        event("INIT_SPEECK_RECO", "");
    }

    /** The child says a sentence: Unity starts recognition and the recogniser hears it. */
    void say(String sentence) throws Exception {
        event("RUN_SPEECH_RECO", "");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentence)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits (at most 20 s) for Unity to get a message holding this. */
    static void waitFor(String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; run(50)) {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) if (m.contains(part)) return;
            }
        }
        throw new AssertionError("Unity never got " + part + " in " + UnityPlayer.messages);
    }

    static void waitFor(List<String> heard, String line) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !heard.contains(line); run(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never heard " + line + " in " + heard);
        }
    }

    static String event(int code, String text, boolean flag) {
        return "AndroidUnityInterface.sendEvent({\"code\":" + code + ",\"text\":\"" + text + "\",\"flag\":" + flag + "})";
    }

    @Test
    public void loginStartsTheTutorialWhichEndsWithItsGraph() throws Exception {
        // the phone's own settings file (it is read before the one in the assets): the program's, plus a city
        File settings = new File(Environment.getExternalStorageDirectory(), ".klug/miko.properties");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), (new String(Files.readAllBytes(new File("src/main/assets/klug/miko.properties").toPath()))
                + "CITY=Pune\nTIMEZONE=Asia/Kolkata\n").getBytes());
        AndroidUnityInterface.p.init();
        rest.addGame("7", "apk", "9.0.0", "9.0.0", "batball.apk", "com.rendato.batball", 0);

        login();
        waitFor(chat.heard, "update_location~Pune,Asia/Kolkata");
        // the login carries user, robot and app version; what follows it is sent with the server's key
        assertEquals(Arrays.asList("LD_DETAILS_NEW:kid,secret,MIKO_AB12,3.2.19", "Start_Graph:g_miko_demo_start",
                "update_location~Pune,Asia/Kolkata"), chat.heard);
        waitFor("AndroidUnityInterface.startTutorial(false)");
        waitFor(event(AndroidUnityInterface.WATERMARK, "1", true));

        // the demo ends when the child says goodbye: its flag is stored for the user
        say("bye for now");
        waitFor("AndroidUnityInterface.endTutorial()");
        assertEquals("1", rest.users.get("kid").get("tutorial"));
    }

    @Test
    public void talkSendsTheSentenceAndPlaysTheAnswer() throws Exception {
        rest.users.get("kid").put("tutorial", "1");
        RobotStandIn robot = RobotStandIn.pair("miko", "00:11:22:33:AB:12");
        try {
            ui.setBluetooth(true);
            event("ROBOT_CONNECT", "Miko_AB12");
            waitFor(event(AndroidUnityInterface.ROBOT_CONNECT, "", true));
            login();
            talk(robot);
        } finally {
            social.stopbootLoaderThread();
            social.binterface.shutDown();
            robot.stop();
        }
    }

    void talk(RobotStandIn robot) throws Exception {
        say("hello robot");
        waitFor(event(AndroidUnityInterface.RUN_SPEECH_RECO, "hello robot ", true));
        waitFor(chat.heard, "get_recommendation");
        assertTrue(chat.heard.get(1), chat.heard.get(1).matches("V2_PROCESS:hello robot\\^\\^[-0-9: ]{19}"));
        for (long end = System.currentTimeMillis() + 10000; social.synthesis.getText() == null; run(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("You said hello robot. That has 2 words.", social.synthesis.getText());
        // its light and its turn reach the robot
        for (long end = System.currentTimeMillis() + 10000; !robot.frames.toString().contains("VEL1="); run(50)) {
            assertTrue(robot.frames.toString(), System.currentTimeMillis() < end);
        }
        assertTrue(robot.frames.toString().contains("RGB1="));
    }

    @Test
    public void swearWordsAreMaskedBeforeTheyAreSent() throws Exception {
        rest.users.get("kid").put("tutorial", "1");
        new DatabaseHandler(ui.act).insertWords(new ArrayList<>(Arrays.asList("darn")));
        login();
        say("you darn robot");
        waitFor(event(AndroidUnityInterface.RUN_SPEECH_RECO, "you d**n robot ", true));
        for (long end = System.currentTimeMillis() + 10000; social.synthesis.getText() == null; run(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // the server gets the sentence as said: the mask is what Unity shows
        assertTrue(chat.heard.get(1).startsWith("V2_PROCESS:you darn robot^^"));
    }

    @Test
    public void graphsAndPopupsGoToTheServerAndTheirAnswersToUnity() throws Exception {
        rest.users.get("kid").put("tutorial", "1");
        rest.addParameter("kid", "1", "3", "notification_flag_daily", "daily popups");
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, String>>> parameters = ReflectionHelpers.getField(rest, "parameters");
        parameters.get("kid/1").get(0).put("mod_flag", "1");
        login();
        waitFor(event(AndroidUnityInterface.UI_POPUPS, "UI_EVENT:notification_flag_daily", true));

        Object spotter = ReflectionHelpers.getField(social.speechreco, "keywordSpotter");
        event("START_GRAPH", "g_story_start");
        waitFor(chat.heard, "Start_Graph:g_story_start");
        for (long end = System.currentTimeMillis() + 10000; !social.speechreco.getTrigger(); run(50)) {
            assertTrue("start_graph turns the auto trigger on", System.currentTimeMillis() < end);
        }
        say("bye");
        waitFor(event(AndroidUnityInterface.RECOMMENDATION, "g_story", true));
        assertTrue(!social.speechreco.getTrigger() && (Boolean) ReflectionHelpers.getField(spotter, "enabled"));

        event("START_POPUP", "p_daily");
        waitFor(event(AndroidUnityInterface.START_NOTIFICATION, "p_daily~~", true));
        event("END_POPUP", "p_daily");
        event("COMPLETE_POPUP", "p_daily");
        // a completed popup is no protocol header: it goes out as a sentence, with its timestamp
        for (long end = System.currentTimeMillis() + 10000; chat.heard.size() < 7; run(50)) {
            assertTrue(chat.heard.toString(), System.currentTimeMillis() < end);
        }
        assertEquals(Arrays.asList("Start_Graph1:p_daily", "END_EVENT:p_daily"), chat.heard.subList(4, 6));
        assertTrue(chat.heard.get(6).startsWith("V2_PROCESS:COMPLETE_EVENT:p_daily^^"));
    }

    @Test
    public void losingTheServerIsToldAndTheRetryLogsInAgain() throws Exception {
        rest.users.get("kid").put("tutorial", "1");
        login();
        chat.stop();
        waitFor(event(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", false));
        assertTrue(UnityPlayer.messages.contains(event(AndroidUnityInterface.INTERNET_LOSS, "", true)));
        for (long end = System.currentTimeMillis() + 5000; !ParentApp.statuses().contains("Botly isn't connected"); run(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }

        // a sentence now gets the spoken internet-lost line
        say("are you there");
        for (long end = System.currentTimeMillis() + 10000; social.synthesis.getText() == null; run(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(social.INTERNET_CONNECTION_LOST_SPEECH_1, social.synthesis.getText());

        // the server is back; Unity's retry logs in again and clears the loss
        chat = new ChatStandIn(WEB_URL, 1);
        chat.start();
        UnityPlayer.messages.clear();
        event("INTERNET_LOSS", "");
        waitFor(chat.heard, "LD_DETAILS_NEW:kid,secret,MIKO_AB12,3.2.19");
        waitFor(event(AndroidUnityInterface.INTERNET_LOSS, "", false));
    }

    @Test
    public void noAnswerWithinTenSecondsIsAnInternetLoss() throws Exception {
        chat.stop();
        // a server that takes every message and answers none
        chat = new ChatStandIn(WEB_URL, 1) {
            public void onMessage(org.java_websocket.WebSocket conn, String text) {
                heard.add(text);
            }
        };
        chat.start();
        // a session key is known, as after an earlier session (the reply monitor runs with or without one)
        Field key = SocialInteraction_SpeechChat.class.getDeclaredField("SEC_KEY");
        key.setAccessible(true);
        key.set(null, social.decodeKeyFromString("AAAAAAAAAAAAAAAAAAAAAA=="));
        startSpeech();
        waitFor(chat.heard, "LD_DETAILS_NEW:kid,secret,MIKO_AB12,3.2.19");
        UnityPlayer.messages.clear();
        run(9000);
        assertTrue(!UnityPlayer.messages.contains(event(AndroidUnityInterface.INTERNET_LOSS, "", true)));
        waitFor(event(AndroidUnityInterface.INTERNET_LOSS, "", true));
    }

    @Test
    public void aLaterQuestionLeftUnansweredIsAnInternetLossToo() throws Exception {
        chat.stop();
        // a server that answers until it falls silent
        final AtomicBoolean silent = new AtomicBoolean();
        chat = new ChatStandIn(WEB_URL, 1) {
            public void onMessage(org.java_websocket.WebSocket conn, String text) {
                if (silent.get()) heard.add(text); else super.onMessage(conn, text);
            }
        };
        chat.start();
        rest.users.get("kid").put("tutorial", "1");
        login();
        say("hello robot");
        waitFor(chat.heard, "get_recommendation");
        silent.set(true);
        for (long end = System.currentTimeMillis() + 5000; social.replyMonitorStarted; run(50)) {
            assertTrue("the first answer ends the first wait", System.currentTimeMillis() < end);
        }
        UnityPlayer.messages.clear();
        say("are you there");
        waitFor(event(AndroidUnityInterface.INTERNET_LOSS, "", true));
    }
}

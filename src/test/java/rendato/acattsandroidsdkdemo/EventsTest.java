package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.boot.download.UserDetails;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** The social interaction, keeping what reaches it; its delay is the real one. */
    static class Recorder extends SocialInteraction_SpeechChat {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        boolean exitOnSpeak;

        public void speak(String s) { calls.add("speak " + s); }
        public void speak(byte[] frame) {
            calls.add(new String(frame, 0, 4));
            AndroidUnityInterface.expression_exit = exitOnSpeak;
        }
        public void SendData(byte[] frame, boolean vel2) {
            calls.add(new String(frame, 0, 5) + (vel2 ? " shape" : ""));
        }
        public void setUserData(UserDetails user) { calls.add("user " + user.getUsername()); }
    }

    AndroidUnityInterface ui;
    Recorder social;

    @Before
    public void setUp() {
        AndroidUnityInterface.instance = null;
        AndroidUnityInterface.expression_exit = false;
        AndroidUnityInterface.send_stop_expression_flag = false;
        UnityPlayer.messages.clear();
        ui = AndroidUnityInterface.getInstance();
        ui.act = Robolectric.buildActivity(Activity.class).setup().get();
        social = new Recorder();
        ui.social = social;
    }

    void event(int code, String text, boolean flag) {
        AndroidUnityData data = new AndroidUnityData();
        data.setCode(code);
        data.setText(text);
        data.setFlag(flag);
        data.setBdata(SocialInteraction_SpeechChat.generate100ByteData(text));
        ui.getEvent(data);
    }

    @Test
    public void getEventRoutesEachCodeToItsJob() {
        event(AndroidUnityInterface.SPEAK_TTS, "hello", false);
        event(AndroidUnityInterface.MOTION_PLAY2, "VEL2=", false);
        event(AndroidUnityInterface.MOTION_PLAY, "VEL1=", false);
        event(AndroidUnityInterface.USER_DETAILS, "{\"username\":\"kid\",\"nbotname\":\"MIKO_AB12\"}", false);
        event(AndroidUnityInterface.PLAY_EXPRESSION, AndroidUnityInterface.const_blue, false);
        event(AndroidUnityInterface.LEARN_MODE, "", true);
        event(AndroidUnityInterface.AUTO_TRIGGER, "1", false);
        assertEquals(Arrays.asList("speak hello", "VEL2= shape", "VEL1=", "user kid", "RGB1="), social.calls);
        assertEquals("kid", ui.getUserData().getUsername());
        assertEquals("MIKO_AB12", ui.getNBotName());
        assertTrue(ui.learn_with_miko);
        assertEquals("1", ui.trigger_value);

        // the robot's stats reply reaches Stats, Unity gets the battery percentage
        char[] stat = "STAT=380".toCharArray();
        stat = Arrays.copyOf(stat, 63);
        Arrays.fill(stat, 8, 63, '0');
        ui.sendEvent(AndroidUnityInterface.ROBOT_STATS, new String(stat), false);
        assertEquals("50", ui.stats.generateBattString());
        AndroidUnityData sent = new AndroidUnityData();
        sent.setCode(AndroidUnityInterface.ROBOT_STATS);
        sent.setText("50");
        assertEquals("AndroidUnityInterface.sendEvent(" + new Gson().toJson(sent) + ")", UnityPlayer.messages.get(0));
    }

    @Test
    public void playExpressionSendsFramesByTagAndStopsOnExit() {
        ExpressionMsg delayed = AndroidUnityInterface.loadExpressionString(AndroidUnityInterface.const_green_delayed_1_sec);
        ExpressionMsg spoken = AndroidUnityInterface.loadExpressionString(AndroidUnityInterface.const_blue);
        spoken.tx = SocialInteraction_SpeechChat.create_TTS("hi");

        // as stop_all leaves it: the motion stop goes first, then every frame, waiting out the delay
        AndroidUnityInterface.send_stop_expression_flag = true;
        AndroidUnityInterface.expression_exit = true;
        long start = System.currentTimeMillis();
        assertTrue(AndroidUnityInterface.playExpression(new ArrayList<>(Arrays.asList(delayed, spoken))));
        assertEquals(Arrays.asList("VEL2=", "RGB1=", "RGB1=", "TTS="), social.calls);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertFalse(AndroidUnityInterface.send_stop_expression_flag);
        assertFalse(AndroidUnityInterface.state);

        // expression_exit set while playing stops the list at the next frame
        social.calls.clear();
        social.exitOnSpeak = true;
        assertFalse(AndroidUnityInterface.playExpression(new ArrayList<>(Arrays.asList(spoken, delayed))));
        assertEquals(Arrays.asList("RGB1=", "TTS="), social.calls);
        assertFalse(AndroidUnityInterface.state);
    }
}

package rendato.interaction.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.lansalix.message.AttributionMsg;
import com.lansalix.message.TTSMsg;
import com.rendato.arya.comm.utils.mikoProperties;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import recognizer.GSpeechRecognizer;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.DatabaseHandler;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /** The social interaction, keeping the answers and the lost connections that reach it. */
    static class Recorder extends SocialInteraction_SpeechChat {
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        int lost;
        boolean realLoss;
        public synchronized void setResponse(String text) { answers.add(text); }
        public void noInternet() {
            if (realLoss) super.noInternet(); else lost++;
        }
    }

    /** The socket to the server, keeping what is sent. */
    static class Wire extends WebSocketClient {
        final List<String> sent = new ArrayList<>();
        Wire() { super(URI.create("ws://127.0.0.1:1"), new Draft_17(), null, 0); }
        public void send(String text) { sent.add(text); }
        public void onOpen(ServerHandshake h) {}
        public void onMessage(String m) {}
        public void onClose(int code, String reason, boolean remote) {}
        public void onError(Exception e) {}
    }

    Activity act;
    Recorder social;
    SecretKey key;

    @Before
    public void setUp() throws Exception {
        ConversationTest.freshProgram();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        ui.act = act;
        AndroidUnityInterface.p = mikoProperties.getInstance(act);
        social = new Recorder();
        social.setParams(act, "");
        social.speechreco = new GSpeechRecognizer(act);
        ui.social = social;
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
        Field secKey = SocialInteraction_SpeechChat.class.getDeclaredField("SEC_KEY");
        secKey.setAccessible(true);
        secKey.set(null, social.decodeKeyFromString(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)));
    }

    String server(int direction, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(direction, key);
        if (direction == Cipher.ENCRYPT_MODE) {
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }

    @Test
    public void isXMLLikeWantsOneElementClosedByItsName() {
        assertTrue(SocialInteraction_SpeechChat.isXMLLike("<block><expression>{}</expression></block>"));
        assertTrue(SocialInteraction_SpeechChat.isXMLLike("<block a=\"1\">x\ny</block>"));
        assertFalse(SocialInteraction_SpeechChat.isXMLLike("<block>x</blocks>"));
        assertFalse(SocialInteraction_SpeechChat.isXMLLike("hello <b>x</b>"));
        assertFalse(SocialInteraction_SpeechChat.isXMLLike("<block>x</block> tail"));
        assertFalse(SocialInteraction_SpeechChat.isXMLLike("   "));
        assertFalse(SocialInteraction_SpeechChat.isXMLLike(null));
    }

    @Test
    public void encryptAndDecryptUseTheServersKey() throws Exception {
        String sentence = "V2_PROCESS:how are you ü^^2024-01-01 10:00:00";
        assertEquals(sentence, server(Cipher.DECRYPT_MODE, social.encryptText(sentence)));
        assertEquals("3>>>hello", social.decryptText(server(Cipher.ENCRYPT_MODE, "3>>>hello")));
        assertEquals(sentence, social.decryptText(social.encryptText(sentence)));
    }

    @Test
    public void createTtsAndDelayParseMakeOneFrameEach() throws Exception {
        ExpressionMsg spoken = new ExpressionMsg();
        spoken.tx = SocialInteraction_SpeechChat.create_TTS("hi there");
        assertEquals(1, spoken.tx.getSeqCount());
        assertEquals(8, spoken.tx.getSeq().get(0).getLength());
        assertEquals(0, spoken.tx.getSeq().get(0).getTime());
        assertEquals("TTS=", new String(spoken.packData().get(0), 0, 4));

        // the delay's milliseconds follow "delay="; the player waits for them
        ExpressionMsg pause = new ExpressionMsg();
        pause.dx = SocialInteraction_SpeechChat.delay_parse("delay=400");
        assertEquals("delay=400", pause.dx.getSeq().get(0).getData());
        assertEquals(9, pause.dx.getSeq().get(0).getLength());
        long start = System.currentTimeMillis();
        assertTrue(AndroidUnityInterface.playExpression(pause));
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void speechFramesWithAccentsUnpackWhole() throws Exception {
        ExpressionMsg msg = AndroidUnityInterface.loadExpressionString("{\"tx\":{\"loop\":1,\"seqCount\":2,\"seq\":["
                + "{\"length\":5,\"time\":0,\"data\":\"héllo\",\"data_dsp\":\"wörld\"},{\"length\":3,\"time\":0,\"data\":\"bye\"}]},"
                + "\"atx\":{\"loop\":1,\"seqCount\":2,\"seq\":[{\"length\":2,\"time\":0,\"data\":\"né\",\"data_dsp\":\"ça\","
                + "\"attribution\":\"© x\"},{\"length\":2,\"time\":0,\"data\":\"ok\"}]}}");
        TTSMsg tts = new TTSMsg();
        AttributionMsg att = new AttributionMsg();
        // unpacked as speak does, from the frame behind its tag
        for (byte[] frame : msg.packData()) {
            String tag = new String(frame, 0, 4);
            if (tag.equals("TTS=")) tts.unpackbytes(Arrays.copyOfRange(frame, 4, frame.length));
            if (tag.equals("ATT=")) att.unpackbytes(Arrays.copyOfRange(frame, 4, frame.length));
        }
        assertEquals("héllo~wörld", tts.getSeq().get(0).getData());
        assertEquals("bye", tts.getSeq().get(1).getData());
        assertEquals("né~ça~© x", att.getSeq().get(0).getData());
        assertEquals("ok~~", att.getSeq().get(1).getData());
    }

    @Test
    public void webSocketSendWrapsAndFiltersOnlySentences() throws Exception {
        new DatabaseHandler(act).insertWords(new ArrayList<>(Arrays.asList("darn")));
        Wire wire = new Wire();
        social.client = wire;
        social.internet_flag = true;
        social.web_socket_enable = true;

        // a sentence: shown to Unity masked, sent with its timestamp
        assertTrue(social.webSocketSend("you Darn it"));
        assertTrue(wire.sent.get(0).matches("V2_PROCESS:you Darn it\\^\\^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(UnityPlayer.messages.contains(
                "AndroidUnityInterface.sendEvent({\"code\":13,\"text\":\"you D**n it \",\"flag\":true})"));

        // protocol headers go as they are, unfiltered
        UnityPlayer.messages.clear();
        for (String header : Arrays.asList("LD_DETAILS_NEW:darn,pw", "Start_Graph:darn", "update_location~darn",
                "get_recommendation", "End_Convo")) {
            social.webSocketSend(header);
        }
        assertEquals(wire.sent.toString(), 6, wire.sent.size());
        assertEquals(Arrays.asList("LD_DETAILS_NEW:darn,pw", "Start_Graph:darn", "update_location~darn",
                "get_recommendation", "End_Convo"), wire.sent.subList(1, 6));
        for (String m : UnityPlayer.messages) {
            assertFalse(m, m.contains("\"code\":13"));
        }

        // in encryption mode 1 what goes out is the cipher text
        Field mode = SocialInteraction_SpeechChat.class.getDeclaredField("encryption_mode");
        mode.setAccessible(true);
        mode.setInt(social, 1);
        social.webSocketSend("Start_Convo");
        assertEquals("Start_Convo", server(Cipher.DECRYPT_MODE, wire.sent.get(6)));

        // nothing to send, or no connection: Unity's expression ends, and the lost connection is handled
        UnityPlayer.messages.clear();
        assertFalse(social.webSocketSend(null));
        social.web_socket_enable = false;
        assertTrue(social.webSocketSend("hello"));
        for (long end = System.currentTimeMillis() + 5000; social.lost == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(7, wire.sent.size());
        assertEquals(1, social.lost);
        assertTrue(UnityPlayer.messages.contains("AndroidUnityInterface.sendEvent({\"code\":19,\"text\":\"\",\"flag\":true})"));
    }

    @Test
    public void processTakesANullResultAsNothingHeard() {
        social.setInteractionMode(true);
        UnityPlayer.messages.clear();
        social.process(null);
        assertTrue(UnityPlayer.messages.contains("AndroidUnityInterface.sendEvent({\"code\":19,\"text\":\"\",\"flag\":true})"));
    }

    @Test
    public void internetCheckFailsOnTheThirdProbeThatFindsNoHost() {
        ((Properties) ReflectionHelpers.getField(AndroidUnityInterface.p, "p")).setProperty("NET_URL", "http://nosuch.invalid/");
        assertTrue(social.CheckInternet());
        assertTrue(social.CheckInternet());
        assertFalse(social.CheckInternet());
    }

    @Test
    public void answersArePassedOnUnlessTimedOutOrErroneous() throws Exception {
        social.setOfflineMode(true);
        social.init(SocialInteraction_SpeechChat.user);
        social.internet_flag = true;
        social.count = 2;
        Field mode = SocialInteraction_SpeechChat.class.getDeclaredField("encryption_mode");
        mode.setAccessible(true);
        mode.setInt(social, 1);

        // the server gave up on question 3: its late answer is dropped, the next one passes
        social.client.onMessage("3:timeout::3");
        social.client.onMessage("{\"message\":\"" + server(Cipher.ENCRYPT_MODE, "3>>>late") + "\"}");
        social.client.onMessage("{\"message\":\"" + server(Cipher.ENCRYPT_MODE, "4>>>on time") + "\"}");
        assertEquals(Arrays.asList("on time"), social.answers);
        assertEquals(3, social.count);
        assertEquals(0, social.lost);

        // a reply that does not decrypt is dropped; "error", or a lost connection, is handled as such
        social.client.onMessage("{\"message\":\"" + Base64.encodeToString("5>>>plain".getBytes(), Base64.NO_WRAP) + "\"}");
        social.client.onMessage("{\"message\":\"error\"}");
        social.internet_flag = false;
        social.client.onMessage("{\"message\":\"" + server(Cipher.ENCRYPT_MODE, "6>>>x") + "\"}");
        assertEquals(1, social.answers.size());
        assertEquals(2, social.lost);
    }

    @Test
    public void internetLostLinesFollowTheLossCount() throws Exception {
        social.setOfflineMode(true);
        social.realLoss = true;
        AndroidUnityInterface.getInstance().internet_pop_up_flag = false;
        for (int i = 0; i < 8; i++) {
            social.noInternet();
            social.client = null;   // offline, its new client never connects, so there is none to close
        }
        String first = social.INTERNET_CONNECTION_LOST_SPEECH_1, second = social.INTERNET_CONNECTION_LOST_SPEECH_2;
        assertEquals(Arrays.asList(first, first, first, second, second, second,
                social.INTERNET_CONNECTION_LOST_SPEECH_3, first), social.answers);
        assertEquals(1, social.internet_count);

        // with the popup on, each loss is the first line and Unity's INTERNET_LOSS
        AndroidUnityInterface.getInstance().internet_pop_up_flag = true;
        social.noInternet();
        assertEquals(first, social.answers.get(8));
        assertTrue(UnityPlayer.messages.contains("AndroidUnityInterface.sendEvent({\"code\":29,\"text\":\"\",\"flag\":true})"));
    }
}

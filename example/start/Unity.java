package start;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.google.gson.Gson;
import com.rendato.batball.MainActivity_SpeechSythesis;
import com.rendato.robot.RobotStandIn;
import com.rendato.server.ChatStandIn;
import com.rendato.server.RestStandIn;
import com.unity3d.player.UnityPlayer;

import phone.ParentApp;
import phone.Phone;
import phone.PhoneA2dp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

/**
 * Unity's part, and no more: the phone gets the parent app's package, the main activity starts, then
 * each line of the events file goes to AndroidUnityInterface.getEvent while the main looper keeps
 * running. What the program sends back to Unity is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Unity {

    /** How long the main looper runs after each event while the program's threads work. */
    static final long EVENT_MILLIS = 1500;
    /** How long the program has for the answer to a sentence of the child's. */
    static final long SAY_MILLIS = 4000;

    @Test
    public void play() throws Exception {
        ParentApp.install();
        // the phone is on Wi-Fi (the program reads every network's type name, which Robolectric leaves empty)
        Phone.network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);

        // the robot, paired with the phone under the name its Bluetooth module gives ("miko", address ..:AB:12)
        RobotStandIn robot = RobotStandIn.pair("miko", "00:11:22:33:AB:12");
        // its speaker is an A2DP sink in the phone's reach
        new PhoneA2dp(RuntimeEnvironment.getApplication()).inRange.add(robot.device);

        // the maker's server at NET_URL, knowing the kid, the robot and a firmware newer than the robot's
        File updates = new File("target/updates");
        updates.mkdirs();
        byte[] firmware = new byte[10000];
        new Random(2).nextBytes(firmware);
        Files.write(new File(updates, "firmware_2.bin").toPath(), firmware);
        Properties settings = new Properties();
        settings.load(RuntimeEnvironment.getApplication().getAssets().open("klug/miko.properties"));
        RestStandIn server = new RestStandIn(settings.getProperty("NET_URL"), updates);
        server.addUser("kid", "secret", "Kid");
        server.addRobot("MIKO_AB12");
        server.addGame("firmware", "firmware", "1", "2", "firmware_2.bin", "", 0);
        // the chat server at WEB_URL, encrypting (mode 1); the kid is new to it, so the tutorial's demo
        // graph starts when the kid logs in
        ChatStandIn chat = new ChatStandIn(settings.getProperty("WEB_URL"), 1);
        chat.start();

        // the phone's media player knows the length of each clip it opens, read from the clip's WAV header
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String clip = fd + "@" + offset;
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(wavMillis(fd, offset), 0));
            } catch (IOException e) {
                System.out.println("Phone: not a WAV clip: " + e.getMessage());
            }
            return clip;
        });

        Robolectric.buildActivity(MainActivity_SpeechSythesis.class).setup();
        run(100);   // the activity's setup is posted with a 10 ms delay
        AndroidUnityInterface.getInstance().setBluetooth(true);   // the game plays with the robot over Bluetooth

        BufferedReader in = new BufferedReader(new FileReader(System.getProperty("events", "events.txt")));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String text = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("SAY")) {
                // the child speaks: the recogniser Unity started hears the sentence
                System.out.println("Child -> " + text);
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
                run(SAY_MILLIS);
                continue;
            }
            boolean flag = text.equals("true") || text.endsWith(" true");
            if (text.endsWith(" true") || text.endsWith(" false")) {
                text = text.substring(0, text.lastIndexOf(' '));   // a text and a flag: "A2DP_CONNECT Miko_AB12 true"
            }
            AndroidUnityData data = new AndroidUnityData();
            data.setCode(AndroidUnityInterface.class.getField(parts[0]).getInt(null));
            data.setText(text);
            data.setFlag(flag);
            data.setBdata(frame(text));
            System.out.println("Unity -> " + parts[0] + " " + text);
            int sent = UnityPlayer.messages.size();   // the answers that came before this event don't count
            try {
                AndroidUnityInterface.getInstance().getEvent(data);
            } catch (RuntimeException e) {
                // as in Unity, a call that throws is reported and the game goes on
                System.out.println("Unity !! " + parts[0] + ": " + e);
            }
            run(EVENT_MILLIS);
            if (data.getCode() == AndroidUnityInterface.ROBOT_CONNECT) {
                awaitAnswer(AndroidUnityInterface.ROBOT_CONNECT, sent, 15000);   // the game waits for the link
            }
            if (data.getCode() == AndroidUnityInterface.A2DP_CONNECT) {
                awaitAnswer(AndroidUnityInterface.A2DP_CONNECT, sent, 30000);   // the speaker, then the handshake
            }
            if (data.getCode() == AndroidUnityInterface.START_UPDATE) {
                awaitAnswer(AndroidUnityInterface.START_UPDATE, sent, 60000);   // and for the update's end
            }
        }
        in.close();
        chat.stop();
    }

    /**
     * Keeps the program running until Unity got an answer under this code after its first {@code from}
     * messages, or the time is up.
     */
    static void awaitAnswer(int code, int from, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages.subList(from, UnityPlayer.messages.size())) {
                    if (m.startsWith("AndroidUnityInterface.sendEvent(")
                            && new Gson().fromJson(m.substring(32, m.length() - 1), AndroidUnityData.class).getCode() == code) {
                        return;
                    }
                }
            }
            run(100);
        }
    }

    /** The length in ms of the WAV clip at this place of a file: its data chunk's size over its byte rate. */
    static int wavMillis(FileDescriptor fd, long offset) throws IOException {
        FileChannel file = new FileInputStream(fd).getChannel();   // not closed: the descriptor is the program's
        ByteBuffer chunk = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        for (long at = offset + 12; ; at += 8 + ((chunk.getInt(4) + 1) & ~1)) {   // chunks: id, size, data
            chunk.clear();
            if (file.read(chunk, at) < 8) {
                throw new IOException("no data chunk");
            }
            String id = new String(chunk.array(), 0, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                byteRate = chunk.getInt(16);   // the format's byte rate: its data's fifth to eighth byte
            } else if (id.equals("data") && byteRate > 0) {
                return (int) ((chunk.getInt(4) & 0xffffffffL) * 1000 / byteRate);
            }
        }
    }

    /** A frame to the robot: the text padded with 'X' to 100 bytes. */
    static byte[] frame(String text) {
        byte[] b = new byte[Math.max(100, text.length())];
        Arrays.fill(b, (byte) 'X');
        System.arraycopy(text.getBytes(), 0, b, 0, text.length());
        return b;
    }

    /** Keeps the main looper running for about this long, in real time. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}

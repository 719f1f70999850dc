package recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import edu.cmu.pocketsphinx.Hypothesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class GSpeechRecognizerTest {

    final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

    // set up as SocialInteraction_SpeechChat.initSpeechReco does, without its init
    GSpeechRecognizer recognizer() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        GSpeechRecognizer reco = new GSpeechRecognizer(act);
        reco.callback = new SpeechRecognizerCallback() {
            public void process(String text) { heard.add("process " + text); }
            public void onError() {}
            public void startCallback() {}
            public void onInit(boolean val) { heard.add("init " + val); }
            public void onBegin() {}
            public void onKeyWordStart() {}
            public void onKeyWordStart1() { heard.add("keyword"); }
        };
        reco.setParams(act, "");
        reco.enable = true;
        return reco;
    }

    // the host's recognizer, once the main thread has run what was posted to it
    static SpeechRecognizer listening(SpeechRecognizer before) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            SpeechRecognizer now = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (now != null && now != before) {
                return now;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the recognizer did not start listening");
    }

    static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    @Test
    public void aResultIsProcessedAndNoMatchRetriesThenEndsEmpty() throws Exception {
        GSpeechRecognizer reco = recognizer();
        reco.start();
        SpeechRecognizer host = listening(null);
        shadowOf(host).triggerOnResults(results("what is the time"));
        assertEquals("process what is the time", heard.poll(5, TimeUnit.SECONDS));

        for (int retry = 1; retry <= 6; retry++) {
            shadowOf(host).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            host = listening(host);
            long deadline = System.currentTimeMillis() + 5000;
            while (reco.retryCount != retry && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(retry, reco.retryCount);
        }
        assertNull(heard.poll());
        shadowOf(host).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("process ", heard.poll(5, TimeUnit.SECONDS));
        assertEquals(0, reco.retryCount);
        reco.stop();
    }

    static boolean timedOut() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(recognizer.SpeechRecognizer.TAG)) {
            if (item.msg.contains("Calling stop listening")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void waitingStopsARecognizerThatNeverGetsReady() throws Exception {
        GSpeechRecognizer reco = recognizer();
        reco.doWait();
        listening(null);
        // the recognizer reports nothing: the wait's 15 s timeout stops it
        long deadline = System.currentTimeMillis() + 20000;
        while (!timedOut() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the wait timed out", timedOut());
        reco.stop();
    }

    static Hypothesis heardWords(final String words) {
        return new Hypothesis(0, false) {
            public String getHypstr() { return words; }
            public int getBestScore() { return 0; }
            public int getProb() { return 0; }
        };
    }

    @Test
    public void helloMeekoStopsSpottingAndStartsTheRecognizer() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // the child keeps talking, so spotting does not time out
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                Arrays.fill(data, offset, offset + size, (short) 8000);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        GSpeechRecognizer reco = recognizer();
        reco.initSpeechRecognizer();
        assertEquals("init true", heard.poll(5, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        while (reads.get() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("spotting reads the microphone", reads.get() >= 3);

        reco.keywordSpotter.onPartialResult(heardWords("hello"));
        reco.keywordSpotter.onPartialResult(heardWords("hello meeko there"));
        assertNull(heard.poll());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        reco.keywordSpotter.onPartialResult(heardWords("hello meeko"));
        assertEquals("keyword", heard.poll());
        int stoppedAt = reads.get();
        assertNotNull(shadowOf(listening(null)).getLastRecognizerIntent());
        Thread.sleep(100);
        assertEquals("spotting stopped", stoppedAt, reads.get());
        reco.stop();
    }
}

package com.lansalix.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.rendato.arya.comm.utils.mikoProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.ParentApp;

@RunWith(RobolectricTestRunner.class)
public class AcapelaSpeechSynthesisTest {

    final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Test
    public void licenceRefusalIsAnErrorAndEngineEventsEndTheSpeechOnce() throws Exception {
        ParentApp.install();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        File voices = mikoProperties.getInstance(act).getVOICE_DIR();
        voices.mkdirs();
        new FileOutputStream(new File(voices, "child.voice")).close();

        // set up as SocialInteraction_SpeechChat.initSynthesis does
        AcapelaSpeechSynthesis synthesis = new AcapelaSpeechSynthesis();
        synthesis.callback = new SpeechSynthesisCallback() {
            public void initComplete(boolean success) { heard.add("init " + success); }
            public void speechStarted() { heard.add("started"); }
            public void partialSpeech(int index, int len) { heard.add("word " + index + "," + len); }
            public void speechEnd() { heard.add("end"); }
        };
        synthesis.setParams(act, "json");
        synthesis.enable = true;
        synthesis.initSpeechSynthesis();
        assertEquals("init true", heard.poll());

        synthesis.speak("Hello~Hi there");
        assertEquals("Hello", synthesis.getText());
        assertEquals("Hi there", synthesis.getDtext());
        assertEquals(AcapelaSpeechSynthesis.ERROR_BABILE_LICENSE, synthesis.ERROR_CODE);
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));

        // behind the licence: the engine's events for "Hello"
        synthesis.ttsevents(6, 0, 0, 0, 0);
        synthesis.ttsevents(2, 0, 5, 0, 0);
        synthesis.ttsevents(7, 0, 0, 0, 0);
        assertEquals("started", heard.poll());
        assertEquals("word 0,5", heard.poll());
        assertEquals("end", heard.poll(10, TimeUnit.SECONDS));
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }
}

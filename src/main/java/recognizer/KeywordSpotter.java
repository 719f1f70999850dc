/*
 * Listens continuously for the wake phrase "hello meeko" with a pocketsphinx keyphrase search and
 * hands over to a SpeechRecognizer when it hears it. initKeyword syncs the model assets, builds
 * the decoder and starts the "wakeup" search. onPartialResult stops the decoder on an exact match,
 * then calls start() and onKeywordStart1 on the recognizer. Search timeouts go to startListening
 * and decoder errors restart the search. There the enabled and autoTrigger flags and triggerCount
 * decide whether spotting resumes or the recognizer is started directly.
 */
package recognizer;

import android.app.Activity;

import com.rendato.arya.comm.utils.Log;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class KeywordSpotter implements RecognitionListener{

    Activity activity;
    private edu.cmu.pocketsphinx.SpeechRecognizer decoder;
    public  static String tag=	"Keyword";
    SpeechRecognizer speechRecognizer;
    ArrayList<String> keywords = new ArrayList<String>();
    public boolean enabled = true;
    public boolean autoTrigger = false;
    /**
     * 1 after startListening restarts the search, 0 after stopListening.
     */
    public int state = 1;
    /**
     * With autoTrigger on, startListening starts the recognizer directly while this is below
     * autoTriggerLimit. With the limit at 1, that means until incrementTrigger has run once.
     */
    int triggerCount = 0;
    int autoTriggerLimit = 1;


    /**
     * Builds the decoder from files in the synced asset directory, registers this class for its
     * events, and defines a single keyphrase search named "wakeup".
     */
    private	void setupDecoder(File	assetsDir)	throws IOException	{
        decoder	=	SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir,	"en-us-adapt-start"))
                .setString("-mllr",	assetsDir.getPath()	+ "/mllr_matrix_start")
                .setDictionary(new File(assetsDir,	"cmudict-en-us.dict"))
                .setKeywordThreshold(5e-23f)
                .getRecognizer();
        decoder.addListener(this);
        decoder.addKeyphraseSearch("wakeup","hello meeko");
    }


    /**
     * When disabled, the decoder is stopped instead of restarted. Both other branches start the
     * named search with a 10000 ms timeout, after which onTimeout calls startListening. Exceptions
     * are logged and swallowed.
     */
    private	synchronized	void restartSearch(String	searchName)	{
        try	{
            Log.e(tag,	"restarting search "+enabled+":"+searchName);
            if(enabled == false){
                decoder.stop();
            }else if(searchName.equals("wakeup")){
                Log.e(tag,	"Start listening again 1");
                decoder.startListening(searchName,10000);
            }else{
                Log.e(tag,	"Start listening again 2");
                decoder.startListening(searchName,10000);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.e(tag,	"restarting search error"+ex.getMessage());
        }

    }


    @Override
    public void onBeginningOfSpeech() {
        Log.e(tag,"on beginning of speech");

    }



    /**
     * Only an exact match of the whole hypothesis triggers. The decoder is stopped before the
     * recognizer starts, and triggerCount is cleared for the next round.
     */
    @Override
    public void onPartialResult(Hypothesis result) {
        if (result != null) {
            String hyp = result.getHypstr();
            String split_hyp[] = hyp.split("\\s+");
            Log.e("AAA","partial text is "+hyp+":"+result.getProb()+":"+result.getBestScore()+":");
            if(split_hyp != null && split_hyp.length <= 2 && split_hyp.length > 0 && (split_hyp.length != 1 || result.getBestScore() <= -2500) && split_hyp.length > 1) {
            }
            if(hyp.equals("hello meeko")) {
                decoder.stop();
                Log.e(tag, "key phrase detected in partial statement");
                speechRecognizer.start();
                speechRecognizer.onKeywordStart1();
                triggerCount = 0;
            }
        }
    }




    /**
     * Any decoder error restarts the wake-phrase search, or stops the decoder if spotting is
     * disabled.
     */
    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        Log.e(tag,"Error in speech recognition "+e.getMessage());
        restartSearch("wakeup");
    }

    public void setEnabled(boolean val){
        Log.e(tag,	"enabled flag is "+val);
        enabled = val;
    }



    /**
     * Returns false if asset sync or decoder setup throws, leaving the decoder unusable. On
     * success the search is already running.
     */
    public boolean initKeyword(Activity activity,final SpeechRecognizer speechRecognizer){
        this.activity = activity;
        this.speechRecognizer = speechRecognizer;
        try{
            Assets assets	=	new	Assets(this.activity);
            File	assetDir	=	assets.syncAssets();
            setupDecoder(assetDir);
            restartSearch("wakeup");
            keywords.add("hello meeko");
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            Log.e(tag,"Error in keyword initialized");
            return false;
        }
    }

    @Override
    public void onEndOfSpeech() {
        Log.e(tag,"on end of speech is found");
    }

    @Override
    public void onResult(Hypothesis result) {
        if (result != null) {
            String hyp = result.getHypstr();
            Log.e(tag,"final result is "+hyp+":"+result.getProb()+":"+result.getHypstr()+":"+result.getBestScore());

        }
    }

    /**
     * Turning auto trigger off stops the decoder; turning it on starts nothing by itself.
     */
    public void setAutoTrigger(boolean val){
        Log.e(tag,	"auto_trigger flag is "+val);
        autoTrigger = val;
        if(autoTrigger == false){
            stopListening();
        }
    }

    /**
     * Fires after the search's 10 s timeout; startListening decides whether to spot again or start
     * the recognizer.
     */
    @Override
    public void onTimeout() {
        Log.e(tag, "on timeout has occured ");
        startListening();
    }

    public void incrementTrigger(){
        Log.e(tag,"trigger count is "+triggerCount);
        triggerCount++;
    }

    public void resetTrigger(){
        triggerCount = 0;
        Log.e(tag,"reset trigger count is "+triggerCount);
    }


    /**
     * Trace with autoTrigger on and triggerCount 0: 0 >= 1 is false, so the decoder stops and the
     * recognizer starts. After one incrementTrigger, 1 >= 1 resumes spotting instead. Nothing
     * happens while disabled.
     */
    public void startListening(){
        if(enabled == true) {
                if(autoTrigger == false) {
                    triggerCount = 0;
                    Log.e(tag, "a1 state while start is " + state);
                    if (state == 1) {
                        stopListening();
                    }
                    restartSearch("wakeup");
                    state = 1;
                }
                else {
                    Log.e(tag, "running auto trigger count is "+triggerCount+":"+autoTriggerLimit);
                    if (triggerCount >= autoTriggerLimit) {
                        Log.e(tag, "a2 state while start is " + state);
                        stopListening();
                        restartSearch("wakeup");
                        state = 1;
                    }else {
                        stopListening();
                        Log.e(tag, "auto triggering start");
                        Log.e(tag,	"SSSSS start listening");
                        speechRecognizer.start();
                    }
                }
        }
    }


    /**
     * Always stops the decoder and sets state to 0.
     */
    public void stopListening(){
        Log.e(tag, "state while stopping is " + state);
        state = 0;
        if (state == 0 || state == 1) {
            Log.e(tag, "Calling recognizer stop");
            decoder.stop();
        }
    }
}

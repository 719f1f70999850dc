/*
 * Drives Android's platform speech recognizer as one SpeechRecognizer back end, paired with a
 * KeywordSpotter that calls start() when it hears its wake phrase. The base class's event methods
 * dispatch to the do* methods here, which create or tear down the platform recognizer on the UI
 * thread, arm Timer timeouts, and pass recognized text back through the shared text field and the
 * callback. Listener events move a session along: readiness arms an 8-second timeout, and speech
 * onset and each partial result rearm a 15-second one. Final results, timeouts and most errors end
 * in complete(), and no-match errors restart listening a bounded number of times first.
 */
package recognizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class GSpeechRecognizer extends SpeechRecognizer implements RecognitionListener{

    /**
     * Used for UI-thread posting and as the recognizer's context; setParams may replace the one
     * passed to the constructor.
     */
    Activity activity =null;
    String keyword;
    public boolean active=true;
    public int state = 0;
    /**
     * Set to 1 when no activity is available, and only logged by logError.
     */
    public int errorCode = 0;
    KeywordSpotter keywordSpotter;
    /**
     * Holds at most one pending timeout; every arming path cancels the previous timer first,
     * because a cancelled Timer cannot be scheduled again.
     */
    Timer timeoutTimer	=	null;
    /**
     * Created lazily by getRecognizer and destroyed and nulled by stopVoiceRecognition, so every
     * start gets a fresh instance.
     */
    android.speech.SpeechRecognizer androidRecognizer = null;
    Intent recognizerIntent;
    AudioManager audioManager;
    public boolean trigger = false;
    /**
     * Marks a deliberate end of listening, so a no-match error that follows does not trigger a
     * restart.
     */
    boolean exitFlag = false;
    /**
     * True from a successful start until the next stop, error or completion; getInit reports it.
     */
    boolean initialized = false;

    /**
     * Counts restarts after no-match errors. It is reset by non-empty text, by a deliberate exit,
     * and after the retry limit.
     */
    int retryCount = 0;

    /**
     * audioManager stays null until setParams runs, so setParams must come before any start;
     * otherwise the first mute call in startVoiceRecognition throws and the start is only logged.
     */
    @Keep
    public GSpeechRecognizer(Activity activity){
        this.activity = activity;
        initContext();
        keywordSpotter = new KeywordSpotter();
        initialized = false;
    }

    /**
     * Must run on the UI thread, as the platform recognizer requires; both callers reach it from
     * runOnUiThread.
     */
    private android.speech.SpeechRecognizer getRecognizer(){
        if (androidRecognizer == null)
        {
            androidRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(activity);

            androidRecognizer.setRecognitionListener(this);
        }
        // Runs on every call, including when an existing instance is reused.
        state = 0;
        return androidRecognizer;
    }

    public void initContext() {
        Log.e(TAG, "initializing context ");
    }

    /**
     * Mode-1 task: if no speech begins within 8 s, it calls onResults(null), which completes with
     * empty text. onBeginningOfSpeech replaces it with the 15 s mode-0 timer.
     */
    public int startTimeout(){
        Log.e(TAG,"doProcess1 5000");
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer=null;
        }
        timeoutTimer	=	new	Timer();
        timeoutTimer.schedule(new TimeoutTask(1),8000);
        return 0;
    }

    public void logError(){
        Log.e(TAG,"error is "+errorCode);
    }

    /**
     * Uses stopListening rather than destroy, so the platform recognizer can still deliver a final
     * result or error; exitFlag stops that error from restarting.
     */
    public synchronized void endVoiceRecognition(){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG,"endVoiceRecognition "+exitFlag);
                    try {
                        if(timeoutTimer!= null){
                            timeoutTimer.cancel();
                        }
                        if(androidRecognizer!= null){
                            androidRecognizer.stopListening();
                        }
                        exitFlag = true;
                        initialized = false;

                    }catch(Exception ex){
                        Log.e(TAG,"Error in ending "+ex.getMessage());
                        ex.printStackTrace();
                        state = 0;
                    }
                }
            });
    }
    /**
     * Runs the callback on a worker thread so callback.process does not block the thread that
     * produced the result.
     */
    public int doComplete(){
        Log.e(TAG,"doComplete");
        if(timeoutTimer!=null){
            state =0;
            timeoutTimer.cancel();
        }
        initialized = false;
        exitFlag = false;
        new Thread(new Runnable() {
            public void run() {
                Log.e(TAG, "compiling pattern ");
                Pattern p = Pattern.compile("((?![\\w\\s][\\s]+[m]+[\\w\\s]*[ou]).)*$",Pattern.DOTALL);
                if(text!=null){
                    Log.e(TAG, "matcher pattern");
                    p.matcher(text);
                    state = 1;
                    Log.e(TAG, "recognized pattern,starting speech rec for getting the sentense");
                    // Only a non-empty result clears the retry budget. For example, "" is passed
                    // to process but leaves retryCount unchanged.
                    if(text!=null && text.length() >0){
                        retryCount = 0;
                    }
                    callback.process(text);
                    return;
                }else{
                    // Null text becomes an empty string, so the callback always receives a
                    // non-null value.
                    callback.process("");
                }
            }
        }).start();
        return 0;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. The retried start() acts only when enable is true.
     */
    public int doError(){
        Log.e(TAG,"running method doError"+": current State ");
        logError();
        Handler handler = new	Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    start();
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                    Log.e(TAG, "Error in starting service");
                }
            }
        });
        return 0;
    }

    public void doExit(){
        exitFlag = true;
    }

    /**
     * Delivers onInit(true) on a separate thread, away from the caller of idle().
     */
    public int doIdle(){
        Log.e(TAG,"Calling idle callback");
        state = 0;
        new	 Thread(new Runnable() {
            public void run() {
                callback.onInit(true);
            }
        }).start();
        return 0;
    }


    /**
     * Starts the wake-phrase search first, then goes through idle() so the callback learns that
     * the recognizer is ready.
     */
    public int doInit(){
        keywordSpotter.initKeyword(activity,this);
        state	=	0;
        idle();
        return 0;
    }
    /**
     * Stops listening but keeps the recognizer instance, unlike doStop and doShutdown, which
     * destroy it.
     */
    public int doPause(){
        Log.e(TAG,"entering do pause");
        endVoiceRecognition();
        state = 0;
        return 0;
    }
    /**
     * Called at speech onset and on every partial result, so a session is stopped 15 s after the
     * latest of these, not 15 s after it began.
     */
    public int doProcess(){
        Log.e(TAG,"Setting timeout");
            if(timeoutTimer!=null){
                timeoutTimer.cancel();
                timeoutTimer=null;
            }
            timeoutTimer	=	new	Timer();
            timeoutTimer.schedule(new TimeoutTask(), 15000);
        return 0;
    }
    public int doResume(){
        // Index 0 is getStackTrace and 1 is this method, so index 2 names the caller for the log.
        String callerMethodName=	Thread.currentThread().getStackTrace()[2].getMethodName();
        Log.e(TAG,"running method "+callerMethodName+": current State ");
        startVoiceRecognition();
        state	=	0;
        return 0;
    }
    public int doShutdown(){
        String callerMethodName=	Thread.currentThread().getStackTrace()[2].getMethodName();
        Log.e(TAG,"running method "+callerMethodName+": current State ");
        stopVoiceRecognition();
        initialized = false;
        return 0;
    }

    public int doStart(){
        String callerMethodName=	Thread.currentThread().getStackTrace()[2].getMethodName();
        Log.e(TAG,"running method "+callerMethodName+": current State ");
        startVoiceRecognition();
        return 0;
    }
    public int doStop(){
        Log.e(TAG,"running method doStop : current State ");
        stopVoiceRecognition();
        state	=	0;
        return 0;
    }
    /**
     * Used to listen again without going through the keyword spotter; any pending timeout is
     * dropped before the restart.
     */
    public int doWait(){
        Log.e(TAG,"doWait");
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer=null;
        }
        state = 0;
        startVoiceRecognition();
        // The timer is armed on the UI thread behind the restart, whose stop cancels any timer
        // armed before it, so a recognizer that never reports ready still gets stopped after 15
        // seconds.
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeoutTimer	=	new	Timer();
                    timeoutTimer.schedule(new TimeoutTask(), 15000);
                }
            });
        }
        Log.e(TAG,"done doWait");
        return 0;
    }
    /**
     * Full teardown: the listener is detached before destroy so events from the cancelled session
     * do not reach this object, and nulling the field makes getRecognizer build a new instance.
     */
    public synchronized void stopVoiceRecognition(){
        activity.runOnUiThread(new	Runnable()
        {
            @Override
            public	void	run	()
            {
                Log.e(TAG,"stopVoiceRecognition");
                try {
                    exitFlag = true;
                    initialized = false;
                    if(timeoutTimer!=null)
                        timeoutTimer.cancel();
                    Log.e(TAG,"speechTimeout");
                    if(androidRecognizer!=null){
                        androidRecognizer.cancel();
                        androidRecognizer.setRecognitionListener(null);
                        androidRecognizer.destroy();
                        Log.e(TAG,"destroy recognizer");
                        androidRecognizer = null;
                    }
                }catch(Exception ex){
                        Log.e(TAG,"Errpr in stopvoice recognotion "+ex.getMessage());
                        ex.printStackTrace();
                        state = 0;
                    }
            }
        });
    }

    /**
     * Everything runs on the UI thread. The inner stopVoiceRecognition call posts from that same
     * thread, so runOnUiThread runs the teardown at once, before the new recognizer is created.
     */
    public synchronized void startVoiceRecognition(){
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(TAG, "Start voice reccognition "+exitFlag+ ":"+retryCount);

                        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                        recognizerIntent.putExtra("calling_package", activity.getApplicationContext().getPackageName());
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        // Silence and length hints in milliseconds: at least 2 s of input, with
                        // the end of speech judged after 4 to 5 s of silence.
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000);
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
                        // Only one hypothesis is requested, matching the get(0) reads in the
                        // result handlers.
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        Log.e(TAG, "stop voice reccognition");
                        // Clears exitFlag and initialized and cancels any timer, which is why both
                        // flags are set again right after it.
                        stopVoiceRecognition();
                        initialized = true;
                        exitFlag = false;
                        Log.e(TAG, "get recognizer");
                        getRecognizer();
                        Log.e(TAG, "Start listening");
                        if (androidRecognizer != null) {
                                // Notifies the callback on a worker thread while startListening
                                // proceeds on the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        onKeywordStart();
                                    }
                                }).start();

                            androidRecognizer.startListening(recognizerIntent);
                            Log.e(TAG, "Start listening 2");
                        }
                    }catch(Exception ex){
                        Log.e(TAG,"error in starting the speech recognition service"+ex.getMessage());
                    }
                }
            });
        }else{
            // Without an activity nothing can be posted, so the failure goes through doError,
            // which posts another start().
            Log.e(TAG,"error,no activity");
            errorCode = 1;
            doError();
        }
        Log.e(TAG,"completed startVoiceRecognition");
    }

    public boolean getInit(){
        return initialized;
    }

    public boolean getTrigger(){
        return trigger;
    }

    public void incTrigger(){
        keywordSpotter.incrementTrigger();
    }

    /**
     * The enabled flag is set before starting or stopping, because restartSearch reads it and
     * stops the decoder when it is false.
     */
    public void keywordEnable(boolean enable){
        if(keywordSpotter != null){
            keywordSpotter.setEnabled(enable);
            if(enable){
                startKeyword();
            }else{
                stopKeyWord();
            }
        }
    }

    /**
     * process() replaces the 8 s readiness timeout with the 15 s one, so a session that hears
     * speech gets longer before it is stopped.
     */
    @Override public void	onBeginningOfSpeech()	{
        Log.e(TAG,"onBeginningOfSpeech");
        process();
    };
    @Override public void	onBufferReceived(byte[]	buffer)	{
    }
    @Override public void	onEndOfSpeech()	{
        String callerMethodName=	Thread.currentThread().getStackTrace()[1].getMethodName();
        Log.e(TAG,"running method "+callerMethodName+": current State ");
    };
    /**
     * Any error cancels the timeout and clears initialized and text, so later completion paths
     * deliver "".
     */
    @Override public void	onError(final int error)	{
        boolean	restart	=	false;
        initialized = false;
        Log.e(TAG, "onError "+error);
        text = null;
        if(timeoutTimer!= null){
            timeoutTimer.cancel();
        }
        // For ERROR_NO_MATCH with restart false there is no break, so control falls into default
        // and completes.
        switch(error)
        {
            case	android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                // text was cleared above, so this branch sets restart and only exitFlag can cancel
                // it.
                if(text	==	null)
                    restart	=	true;
                else if(text != null && text.length() <= 0){
                    restart = true;
                }
                Log.e(TAG,"EXIT FLAG "+exitFlag+":"+retryCount);
                if(exitFlag) {
                    exitFlag = false;
                    restart = false;
                    retryCount = 0;
                }
                if(restart) {
                    new Thread(new Runnable() {
                        public void run() {
                            // Trace: counts 0 through 5 each restart and increment, giving six
                            // restarts. When the next error finds 6, the count is reset and
                            // complete() delivers "".
                            if(retryCount <= 5){
                                startVoiceRecognition();
                                retryCount++;
                            }else{
                                retryCount = 0;
                                complete();
                            }
                        }
                    }).start();
                    break;
                }
            default:
                complete();
                break;
        }
    }


    @Override public void	onEvent(int	eventType,	Bundle	params)	{}

    /**
     * Called on a worker thread at each startVoiceRecognition.
     */
    @Override public void	onKeywordStart(){
        Log.e(TAG,"Speech recognizer onKeyWordEnd is called");
        callback.onKeyWordStart();
    }
    /**
     * Called by KeywordSpotter when the wake phrase is heard.
     */
    @Override public void	onKeywordStart1(){
        Log.e(TAG,"Speech recognizer onKeyWordStart is called");
        callback.onKeyWordStart1();
    }

    /**
     * The latest partial hypothesis overwrites text, so a timeout-driven completion still has the
     * most recent words. An empty partial clears text.
     */
    @Override public void	onPartialResults(Bundle	partialResults)	{
        ArrayList results = partialResults.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
        Log.e(TAG,"onPartial Resuts");
        if(results != null && results.size() >0) {
            String data = results.get(0).toString();
            doProcess();
            Log.e(TAG, " data received partial " + data);
            text = data;
        }else{
            text = null;
        }
    }


    @Override public void	onReadyForSpeech(Bundle	params)	{
        Log.e(TAG,"on ready for speech");
        startTimeout();
    }

    /**
     * A null bundle comes from a mode-1 TimeoutTask. Every path ends in complete(), and missing
     * data leaves text null, which doComplete turns into "".
     */
    @Override public void	onResults(Bundle	results)	{
        if(timeoutTimer!= null){
            timeoutTimer.cancel();
        }
        Log.e(TAG,"onResults");
        if(results != null) {
            ArrayList data = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            if (data != null && data.size() > 0) {
                text = data.get(0).toString();
                complete();
                Log.e(TAG, "onResults data found " + text);
            } else {
                text = null;
                Log.e(TAG, "2 no data found restarting");
                complete();
            }
        }else{
            text = null;
            Log.e(TAG, "1 no data found restarting");
            complete();
        }
    };

    @Override public void	onRmsChanged(float rmsdB){
    }


    public void resetTrigger(){
        keywordSpotter.resetTrigger();
    }

    /**
     * Must precede any start, because the AudioManager used to unmute streams is obtained only
     * here.
     */
    public void setParams(Activity activity ,String key){
        this.activity = activity;
        this.keyword	= key;
        audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Does nothing without a spotter. Passing false also stops the decoder through setAutoTrigger.
     */
    public void setTrigger(boolean trigger){
        if(keywordSpotter != null){
            this.trigger = trigger;
            keywordSpotter.setAutoTrigger(this.trigger);
        }
    }


    public void startKeyword(){
        keywordSpotter.startListening();
    }

    public void startTrigger(){
        keywordSpotter.setAutoTrigger(getTrigger());
    }


    public void stopKeyWord(){
        keywordSpotter.stopListening();
    }

    /**
     * Order matters: auto trigger is disabled and the decoder stopped before stop() tears down the
     * platform recognizer.
     */
    public void stopTrigger(){
        Log.e(TAG, "calling stop trigger");
        trigger = false;
        keywordSpotter.setAutoTrigger(false);
        stop();
    }

    // mode 0 stops listening on timeout, mode 1 delivers an empty result
    public class	TimeoutTask	extends	TimerTask
    {
        /**
         * 0 calls stopListening so the platform recognizer finishes with onResults or onError; 1
         * completes immediately with empty text.
         */
        int mode = 0;
        public TimeoutTask(){
            mode = 0;
        }
        public TimeoutTask(int mode){
            this.mode = mode;
        }
        @Override
        public	void	run	()
        {
            Log.e(TAG,	"timeout of Gspeech recongition");
            // Checks the recognizer when the timer fires; stopVoiceRecognition may have destroyed
            // it since the timer was armed.
            if	(androidRecognizer!=	null)
            {
                Log.e(TAG, "Stop listening ");
                // Timer tasks run on the Timer's own thread, so the recognizer call is moved to
                // the UI thread.
                activity.runOnUiThread(new	Runnable() {
                    @Override
                    public	void	run	()
                    {
                        Log.e(TAG, "Calling stop listening for speech recogniztion");
                        if(mode == 0)
                            androidRecognizer.stopListening();
                        else if(mode == 1){
                            // Uses the null-bundle path of onResults to complete with empty text.
                            onResults(null);
                        }
                    }
                });
            }

        }
    }
}

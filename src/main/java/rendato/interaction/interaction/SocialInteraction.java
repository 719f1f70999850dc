/*
 * Abstract base for a robot interaction that receives robot, Bluetooth audio, audio playback,
 * speech synthesis and speech recognition callbacks. It leaves almost all behaviour to subclasses,
 * including the lifecycle, speech, audio, delays, A2DP links, popups and data sending. It holds
 * the shared collaborators those subclasses work with: the activity, audio player, synthesizer,
 * recognizer and Bluetooth application layer. The speech progress, start and end callbacks and run
 * do nothing by default.
 */
package rendato.interaction.interaction;

import android.app.Activity;

import com.boot.download.UserDetails;
import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.connect2.A2DPCallback;
import com.rendato.connect2.A2DPManager;
import com.lansalix.audio.AudioCallback;
import com.lansalix.audio.AudioPlayer;
import com.lansalix.synthesis.SpeechSynthesisCallback;
import com.lansalix.synthesis.speechSynthesis;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;

import recognizer.SpeechRecognizer;
import recognizer.SpeechRecognizerCallback;

public abstract class SocialInteraction  implements RobotCallback, A2DPCallback,
        AudioCallback,SpeechSynthesisCallback,SpeechRecognizerCallback{

    public static String TAG = "SocialInteraction";
    /**
     * No code in this class assigns act, so getActivity returns whatever a subclass stored, or
     * null.
     */
    protected Activity act;

    public AudioPlayer audio;
    /**
     * Null until a subclass assigns them.
     */
    public speechSynthesis synthesis = null;
    public SpeechRecognizer speechreco = null;
    /**
     * getStatus reads binterface without a null check, so it has to be assigned before getStatus
     * is called or a NullPointerException is thrown.
     */
    public ApplicationLayer binterface;
    protected String params;
    int mode = 0;
    A2DPManager manager;

    public abstract void OnSpeechError();

    public abstract void audio(String filename);

    public abstract void audio(byte[] data);

    public abstract void clientClose();

    public abstract void delay(byte[] data);

    public abstract void delay_start(int interval);

    public abstract void delay_stop();

    public abstract void disconnectA2DP(String address);

    public abstract void disconnectA2DP(String address, int method);

    public abstract int doEnd();

    public abstract int doInit();

    public abstract int doProcess();



    /**
     * Runs the subclass teardown and drops its int result.
     */
    public void end() {
        doEnd();
    }

    public abstract void endPopup(String message);

    public abstract void findRobots();

    public Activity getActivity() {
        return act;
    }

    public abstract boolean getInteractionMode();

    public int getStatus() {
        return binterface.getBluetoothStatus();

    }
    public abstract void initA2DP(String address);

    public abstract void initA2DP(String address, int method);

    public abstract void initAudio();

    public abstract void initSocialInteraction();

    public abstract void initSpeechReco();

    public abstract void initSynthesis();

    /**
     * Speech progress is ignored by default; index and len are not used here.
     */
    @Override
    public void partialSpeech(int index, int len)

    {
        return ;
    }

    public abstract void pauseSpeechReco();

    public abstract void resetPendingBluetoothACKs();

    public abstract void retryInternetConnection();

    public void run()   {

    }
    public abstract void runSpeechReco();

    /**
     * ExpressionMsg.packData produces frames and a vel2_shape flag of the kind this method takes.
     */
    public abstract void SendData(byte[] data,boolean vel2_shape);

    public abstract void sendUpdatedLocation(String location);
    public abstract void setBluetooth(boolean value);

    public abstract void setInteractionMode(boolean value);

    public abstract void setOfflineMode(boolean value);

    public abstract void setParams(Activity act,String params);

    public abstract void setResponse(String response);

    public abstract void setUserData(UserDetails details);

    public abstract void shutdownAudio();

    public abstract void shutdownSpeechReco();

    public abstract void shutdownSynthesis();

    public abstract void speak(String text);


    public abstract void speak(byte [] data);


    public abstract void speak(byte [] data, boolean isDdata);

    /**
     * Empty defaults let a subclass override only the speech callbacks it needs.
     */
    @Override
    public void speechEnd()
    {

    }

    @Override
    public void speechStarted()
    {

    }
    public abstract void start_expression();

    public abstract void startGraph(String graphName);

    public abstract void startPopup(String message);

    public abstract void startTutorial1();

    public abstract void stopSpeechReco();

}

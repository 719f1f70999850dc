/*
 * Abstract base for the recognizers. Its public event methods, such as start, stop, process and
 * complete, call the matching abstract do* hook only when enable is true, so a recognizer with
 * enable false ignores every event. It also holds the recognized text and the callback that
 * subclasses use. The keyword and trigger hooks default to doing nothing.
 */
package recognizer;

import android.app.Activity;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

@Keep
public abstract class SpeechRecognizer {

    public static String TAG  =	"speechRecognizer";
    /**
     * False by default, so no event reaches a do* hook until a caller sets it to true.
     */
    public boolean enable = false;
    /**
     * Written by the subclass's result handlers and read when completion delivers a result.
     */
    public String text;
    /**
     * Must be set before events that deliver results or keyword notifications, since subclasses
     * call it without a null check.
     */
    public SpeechRecognizerCallback callback;


    public void	complete(){
        if(enable) {
            doComplete();
        }
    }

    public abstract int doComplete();
    public abstract int doError();
    public abstract void doExit();
    public abstract int doIdle();
    public abstract int doInit();
    public abstract int doPause();
    public abstract int doProcess();
    public abstract int doResume();
    public abstract int doShutdown();
    public abstract int doStart();
    public abstract int doStop();
    public abstract int doWait();

    public void	error(){
        if(enable) {
            doError();
        }
    }

    /**
     * Defaults to false for subclasses that do not track initialization.
     */
    public boolean getInit(){
        return false;
    }

    public abstract boolean getTrigger();

    public void idle(){
        Log.e(TAG,"starting event idle");
        if(enable) {
            doIdle();
        }
    }

    public abstract void incTrigger();

    public void init(){
        if(enable) {
            doInit();
        }
    }

    /**
     * Equivalent to init(); both check enable.
     */
    public void initSpeechRecognizer(){
        if(enable)
        {
            init();
        }
    }

    public void keywordEnable(boolean enable){

    }

    public void onKeywordStart(){

    }

    public void onKeywordStart1(){

    }

    public void pause(){
        if(enable) {
            doPause();
        }
    }
    public void process(){
        if(enable) {
            doProcess();
        }
    }

    public abstract void resetTrigger();

    public void resume(){
        if(enable) {
            doResume();
        }
    }

    public void setParams(Activity activity , String str){

    }


    public void setTrigger(boolean enable){

    }
    public void shutdown(){
        if(enable) {
            doShutdown();
        }
    }
    public void start(){
        if(enable) {
            doStart();
        }
    }
    public void	stop(){
        if(enable)
        {
            doStop();
        }
    }

    public void startKeyword(){

    }
    public void stopKeyWord(){

    }
    public void stopTrigger(){
        
    }
    public void startTrigger(){
        
    }

    /**
     * waiting dispatches to doWait.
     */
    public void waiting(){
        if(enable) {
            doWait();
        }
    }


}

/*
 * Receives a recognizer's events: GSpeechRecognizer delivers final text through process, with ""
 * when there is none, and readiness through onInit(true).
 */
package recognizer;

import android.support.annotation.Keep;

@Keep
public interface SpeechRecognizerCallback {

    public void process(String text);
    public void onError();
    public void startCallback();
    public void onInit(boolean val);
    public void onBegin();
    public void onKeyWordStart();
    public void onKeyWordStart1();
}

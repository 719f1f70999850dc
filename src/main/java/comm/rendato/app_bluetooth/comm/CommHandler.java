/*
 * Passes a Message to the Callback. If the callback returns false, the default handleMessage runs,
 * which only logs. With a null callback neither one runs. Subclasses can override handleMessage to
 * change that fallback.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;

public class CommHandler {

    private static final String TAG = "Handler";
    final Callback mCallback;

    public CommHandler(Callback callback) {
        mCallback = callback;
    }

    public void dispatchMessage(Message msg) {
        if (mCallback != null) {
            if (!mCallback.handleMessage(msg)) {
                handleMessage(msg);
            }
        }
    }

    public void handleMessage(Message msg) {
        Log.e("Handler", "default handler");
    }

    public interface Callback {
        public boolean handleMessage(Message msg);
    }
}

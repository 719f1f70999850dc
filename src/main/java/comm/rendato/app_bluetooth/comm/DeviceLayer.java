/*
 * Abstract base for a device transport. It holds a context, connected and enabled flags, and a
 * CommHandler.Callback that receives its events. Subclasses supply the adapter control, scanning,
 * connect and read threads, and the stream I/O. The message codes below are values of
 * Message.what. The STATE_ values travel as the Integer object of MESSAGE_STATE_CHANGE, and
 * ApplicationLayer.handleMessage switches on them.
 */
package comm.rendato.app_bluetooth.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class DeviceLayer {

    protected static final String TAG = "DeviceLayer";
    public boolean enabled;

    public static final String DEVICE_NAME = "device_name";

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int READ_MESSAGE = 2;
    public static final int STOP_SCAN = 4;
    public static final int STATE_SCANNING = 5;

    public static final int MESSAGE_DEVICE_NAME = 11;
    /**
     * Equals MESSAGE_DEVICE_NAME, so a switch cannot tell the two apart or list both as cases.
     */
    public static final int BOT_MESSAGE = 11;
    public static final int MESSAGE_NACK = 13;


    // Constants that indicate the current connection state
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_NONE = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTING = 8;
    public static final int STATE_ENABLED = 3;
    public static final int STATE_DISABLED = 9;
    public static final int STATE_RECONNECT = 6;
    public CommHandler.Callback callback;
    Object context;
    public boolean connected;

    public DeviceLayer(Object context) {
        this.context = context;
    }

    public void setCallback(CommHandler.Callback callback) {
        this.callback = callback;
    }

    public abstract ArrayList<String> getDevices();

    public abstract boolean isOn();

    public abstract boolean enable();

    public abstract void scanDevices();

    public abstract void stopScan();

    public abstract boolean startReadThread();

    public abstract void stopReadThread();


    public abstract boolean startConnectThread(String device);

    public abstract void stopConnectThread();

    public abstract void unpairDevice();

    public abstract boolean connect(String device);

    public abstract InputStream getIns();

    public abstract OutputStream getOuts();

    public abstract boolean isConnected();

    public abstract int write(byte[] buffer);

    public abstract int getMode();

    public abstract int getInputStreamAvailable();

    public abstract byte[] read(int size);

    public abstract byte[] readBuffer(int size);

    public abstract void setMode(int mode);

    public abstract void toggleOffAdaptor();

    public abstract void disable();

    public abstract boolean isScanning();

    public abstract void reConnect();

}

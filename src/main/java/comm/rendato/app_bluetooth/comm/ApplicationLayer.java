/*
 * Creates a TransportLayer that reports back to this object and turns its events into
 * RobotCallback calls. onCreateView starts communication, waits for the adapter, scans and then
 * connects. handleMessage forwards connection changes to RobotConnectCallback and received bytes
 * to RobotMessageCallback. sendData reports a failed send as a disconnect. The paired-device
 * helpers read bonded devices from the default adapter and switch the adapter on first if it is
 * off.
 */
package comm.rendato.app_bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;

import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;

import java.util.ArrayList;
import java.util.Set;

/**
 * Bridges the transport layer and the RobotCallback. Connection state and incoming data are
 * forwarded to callback.
 */
public class ApplicationLayer implements CommHandler.Callback {

    private BluetoothAdapter mBtAdapter;
    /**
     * onCreateView goes through the transport only while this is 0x00000001. Any other value set
     * with setBluetooth makes it report connected at once.
     */
    public int bluetooth = 0x00000001;
    public TransportLayer transportLayer;
    RobotCallback callback;

    @Keep
    public ApplicationLayer(RobotCallback callback) {
        this.callback = callback;
        transportLayer = new TransportLayer();
        // Registers this object so that transport events arrive in handleMessage.
        transportLayer.setApplicationHandler(this);
    }


    /**
     * Returns name either unchanged or replaced by a name built from an address. The loop stops at
     * the first bonded device whose name equals name, which keeps it, or whose colon-free address
     * contains the prefix.
     */
    public String changeName(String name){
        // Initialize device list container
        ArrayList<String> deviceList = new ArrayList<String>();

        String new_name = new String();
        String temp = new String();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get the local Bluetooth adapter
        if (!mBtAdapter.isEnabled()) {
            // Bluetooth adapter isn't enabled.  Enable it.
            mBtAdapter.enable();
        }

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        Log.e("DevicePaired",""+pairedDevices);
        // Characters 5 to 8 of name, so "Miko_AB12" gives "AB12". A name shorter than 9 characters
        // throws StringIndexOutOfBoundsException.
        String prefix = ""+name.substring(5,9);
        // The first paired device whose address contains the prefix decides the name
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (name.equals(device.getName())) {
                    break;
                } else {
                    String comp = device.getAddress().replaceAll(":", "");

                    if(comp.contains(prefix)){

                        // Parses characters 7 and 8 of the 12-digit colon-free address as hex. For
                        // "001122390000" this reads "90", which is 0x90, so the rename below runs.
                        int num = Integer.parseInt(comp.substring(7).substring(0,2),16);
                        if (num >= 0x8F) {
                            // For "001122390000": 0x90000 minus 0x8C17 is 0x873E9. Dropping the
                            // first digit leaves "73E9", so the name becomes "Miko_73E9".
                            num = Integer.parseInt(comp.substring(7),16) - Integer.parseInt("8C17",16);
                            temp = Integer.toHexString(num);
                            temp = temp.substring(1).toUpperCase();
                            name = "Miko_" + temp;
                        }
                        // Stops at the first prefix match even when no rename happened.
                        break;

                    }
                }



            }
        }

        return name;
    }



    @Keep
    public int getBluetoothStatus() {
        return this.bluetooth;
    }



    static String TAG = "ApplicationLayer";

    @Keep
    public void getPairedDevicesList() {
        Log.e(TAG, "Inside Find Robots");

        // Initialize device list container
        ArrayList<String> deviceList = new ArrayList<String>();

        String new_name = new String();
        String temp = new String();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get the local Bluetooth adapter
        if (!mBtAdapter.isEnabled()) {
            // Bluetooth adapter isn't enabled.  Enable it.
            mBtAdapter.enable();
        }

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        Log.e("DevicePaired",""+pairedDevices);
        // If there are paired devices, add each one to the ArrayList
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.e("Device",""+device);
                if ("miko".equalsIgnoreCase(device.getName())) {
                    Log.e("DEVICE","New Bot");
                    if (device.getAddress().length() > 6) {

                        String prefix =""+device.getAddress().substring(device.getAddress().length() - 5, device.getAddress().length() - 3);
                        Log.e("DEVICEADDRESS",""+prefix);
                        String deviceName = device.getName();
                        // Capitalises only the first letter, so "MIKO" becomes "Miko".
                        String firstUpperDeviceName = deviceName.substring(0, 1).toUpperCase()+deviceName.substring(1).toLowerCase();
                        new_name =(firstUpperDeviceName.concat("_").concat(prefix));
                        String suffix = device.getAddress().substring(device.getAddress().length() - 2, device.getAddress().length());
                        Log.e("DEVICEADDRESS",""+suffix);
                        new_name =(new_name.concat(suffix));
                        Log.e("DEVICENAME",""+new_name);

                        deviceList.add(new_name);
                    }
                }
                else if (device.getName() != null && device.getName().contains("Miko"))
                {
                    Log.e("DEVICE","Old Bot");
                    new_name = device.getName();
                    Log.e("DEVICENAME",""+new_name);

                    deviceList.add(new_name);
                }


            }
        } else {
            Log.e(TAG, "no devices found");
        }

        callback.GetRobotList(deviceList);


    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg == null) {
            Log.e(TAG, "error is handling message");
        } else {
            Log.e(TAG, "handle message ");
            Log.e(TAG, "handle message " + msg.getTag());

            switch (msg.what) {


                case DeviceLayer.MESSAGE_STATE_CHANGE:
                    // Unboxing expects an Integer object. Anything else throws ClassCastException.
                    int state = (Integer) msg.getObject();
                    Log.e(TAG, "MESSAGE_STATE_CHANGE: " + state);
                    switch (state) {
                        case DeviceLayer.STATE_CONNECTED:

                            callback.RobotConnectCallback(DeviceLayer.STATE_CONNECTED);
                            break;

                        case DeviceLayer.STATE_DISCONNECTED:
                            callback.RobotConnectCallback(DeviceLayer.STATE_DISCONNECTED);
                            break;
                    }
                    break;
                case DeviceLayer.MESSAGE_DEVICE_NAME:

                case DeviceLayer.READ_MESSAGE:
                    byte[] msgread = (byte[]) msg.getObject();
                    callback.RobotMessageCallback(msgread);
                    break;
            }
        }
        return false;
    }



    /*
     Called initially to start the transport layer and
       communication process and connect to the given device.
    */


    @Keep
    public void onCreateView(String device) {
        // Polls isOn once a second. After 10 failed checks it turns the adapter off, waits 3 s and
        // enables it again. On the third such cycle it gives up, after about 39 s of sleeping in
        // total.
        if (bluetooth == 0x00000001) {
            try {

                Log.e(TAG, "In onCreate View");

                transportLayer.startCommunication();
                int trials = 0;
                int nTimes = 0;

                while (!transportLayer.isOn()) {
                    trials++;
                    Thread.sleep(1000);
                    Log.e(TAG, "waiting for bluetooth adapter to start...");
                    if (trials >= 10) {
                        nTimes++;
                        trials = 0;
                        Log.e(TAG, "Re-attempting to connect...");
                        transportLayer.comm.deviceLayer.toggleOffAdaptor();
                        Thread.sleep(3000);
                        transportLayer.comm.deviceLayer.enable();
                        if (nTimes == 3) {
                            // -1 marks giving up. When the loop ends normally, trials is always 0
                            // or more.
                            trials = -1;
                            break;
                        }
                    }
                }

                if (trials == -1) {
                    callback.RobotConnectCallback(DeviceLayer.STATE_DISCONNECTED);
                    return;
                } else {
                    Log.e(TAG, "Starting scan...");
                    transportLayer.startScan();
                }
                Log.e(TAG, "completed enable");
                // Runs straight after startScan without waiting for the scan.
                transportLayer.connect(device);
            } catch (Exception e) {
                // Any exception during startup, including an interrupted sleep, is reported as a
                // disconnect.
                Log.e(TAG, "error in starting transport layer " + e.getMessage());
                callback.RobotConnectCallback(DeviceLayer.STATE_DISCONNECTED);
            }
        }
        else{

            callback.RobotConnectCallback(DeviceLayer.STATE_CONNECTED);
        }
    }


    @Keep
    public void shutDown() {

        if (this.transportLayer != null) {
            this.transportLayer.shutdown();
        }

    }

    public void resetACK() {
        this.transportLayer.setACK(0);
    }


    @Keep
    public synchronized void sendData(byte[] buffer, boolean isReplay) {

        boolean sent = this.transportLayer.sendRaw(buffer, isReplay);

        if (!sent) {
            callback.RobotConnectCallback(DeviceLayer.STATE_DISCONNECTED);
            Log.e(TAG, "Error in sending data ");
        } else {
            Log.e(TAG, "data sent successfully");
        }
    }

    @Keep
    public void setBluetooth(int state) {
        this.bluetooth = state;
    }
}

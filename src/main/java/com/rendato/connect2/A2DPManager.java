/*
 * Connects a robot over Bluetooth A2DP and routes audio to it. Callers set application and
 * callback, then connect through init or init_new. init repeatedly starts the Connector service
 * and polls Bt_iadl.A2DPstatus. init_new finds a bonded device and drives the A2DP profile proxy
 * directly, partly through reflection. Both report through A2DPCallback.connectStatus. config
 * routes audio to Bluetooth, and config1 and onDestroy register and unregister a receiver that
 * mirrors ACL connect and disconnect broadcasts into a2dpstatus.
 */
package com.rendato.connect2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class A2DPManager {
    static boolean receiver_registered = false;
    AudioManager audioMgr;
    /**
     * Must be set before config1, onDestroy, init or init_new, which use it without a null check;
     * audioManager() and getContext() handle null themselves.
     */
    @Keep
    public Context application;
    /**
     * Receives connectStatus from init and init_new, so it must be set before either is called.
     */
    @Keep
    public A2DPCallback callback;
    IntentFilter intentFilter;
    private AudioSystem _audioSystem = null;
    private static String TAG = "A2DPManager";
    /**
     * Written by aclReceiver on the main thread. The receiver does not check which device an ACL
     * broadcast names, so any device's connect or disconnect changes it.
     */
    public boolean a2dpstatus = false;
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                Log.e(A2DPManager.TAG, "ACTION_ACL_CONNECTED");
                a2dpstatus = true;
            }
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                Log.e(A2DPManager.TAG, "ACTION_ACL_DISCONNECTED");
                a2dpstatus = false;
            }

        }
    };

    String deviceName = "";
    boolean isReceiverRegistered = false;

    public A2DPManager() {
    }

    /**
     * Returns null while application is unset.
     */
    public AudioManager audioManager() {
        if (this.application != null) {
            return (AudioManager) this.application.getSystemService(Context.AUDIO_SERVICE);
        }
        return null;
    }

    /**
     * With a null context, this loops until getContext returns non-null, which only happens once
     * another thread assigns application.
     */
    public AudioManager audioManager(Context context) {
        if (context != null) {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        while (getContext() == null) {
        }
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Routes audio to Bluetooth A2DP; see routeDevice.
     */
    public void config() {
        routeDevice(true);
    }

    public void config1() {
        // Each call builds a new filter for ACL connect and disconnect actions; the receiver is
        // registered on application, not on its application context.
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        this.intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        // The guard keeps repeated config1 calls from registering the receiver twice. onDestroy
        // unregisters it.
        if (!this.isReceiverRegistered) {
            this.application.registerReceiver(this.aclReceiver, this.intentFilter);
            isReceiverRegistered = true;
        }
    }

    public void onStart() {
    }

    /**
     * Does nothing unless config1 registered the receiver. Clearing the flag lets a later config1
     * register it again.
     */
    public void onDestroy() {
        if (this.isReceiverRegistered) {
            this.application.unregisterReceiver(this.aclReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Prefers the application context and falls back to application itself, which may be null.
     */
    public Context getContext() {
        if (this.application != null && this.application.getApplicationContext() != null) {
            return this.application.getApplicationContext();
        }
        return this.application;
    }


    @Keep
    public void init(String name, boolean mode) {
        this.deviceName = name;
        Bt_iadl.A2DPstatus = 0;
        startService(application,mode);
        boolean flag = false;
        try {
            for(int counter=10;counter>=0;counter--) {
                Log.e(TAG,"Waiting for status "+Bt_iadl.A2DPstatus+":"+ this.deviceName);
                if(Bt_iadl.A2DPstatus==BluetoothProfile.STATE_CONNECTED) {
                    flag=true;
                    break;
                }
                Bt_iadl.A2DPstatus=0;
                startService(application,mode);
                Thread.sleep(1000);

            }
            if(flag==false) {
                Log.e(TAG, "Connect status is false");
                this.callback.connectStatus(false);
            }
            else {
                Log.e(TAG, "Connect status is true");
                this.callback.connectStatus(true);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared at the start of each init_new and set once a result follows a connect check or a
     * confirmed connection. The background search runs only while it is still false.
     */
    boolean statusSent = false;
    @Keep
    public void init_new(String name, boolean mode)
    {
        Log.e(TAG,"calling A2DP_CONNECT reco" + name);
        // Joins characters 5–6 and 7–8 of name with a colon, so "ABCDE1234" gives "12:34". A name
        // shorter than 9 characters throws StringIndexOutOfBoundsException before any Bluetooth
        // work.
        String address = name.substring(5, 7) + ":" + name.substring(7, 9);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        statusSent = false;
        // The proxy arrives asynchronously, so init_new returns before any status is reported.
        adapter.getProfileProxy(this.application, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                // The listener runs on the main thread, so the search and its waits below run on
                // a thread of their own.
                new Thread(new Runnable() { @Override public void run() {
                if (!statusSent) {
                    BluetoothA2dp a2dp = (BluetoothA2dp) bluetoothProfile;
                    Log.e("Profile", "" + adapter.getProfileConnectionState(BluetoothProfile.A2DP));
                    BluetoothDevice bluetoothDevice = null;
                    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                    boolean btDeviceFound = false;
                    Iterator<BluetoothDevice> it = pairedDevices.iterator();

                    // Find the paired robot, either by generic name plus address fragment or by its full name
                    while (true) {
                        if (it.hasNext()) {
                            BluetoothDevice pairedDevice = it.next();
                            // Matches either a device named "miko" whose address contains the
                            // fragment, or one with the given name. If neither is found,
                            // bluetoothDevice stays null and a false status is reported.
                            if ("miko".equalsIgnoreCase(pairedDevice.getName()) && pairedDevice.getAddress().contains(address)) {
                                bluetoothDevice = pairedDevice;
                                break;
                            } else if (name.equalsIgnoreCase(pairedDevice.getName())) {
                                bluetoothDevice = pairedDevice;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (bluetoothDevice == null) {
                        callback.connectStatus(false);
                        return;
                    }

                    Log.e("Omkar", "Device is" + bluetoothDevice.getName() + "   " + bluetoothDevice.getAddress());
                    try {
                        // These 5 s sleeps run on the thread the proxy listener started, not on
                        // the main thread.
                        Thread.sleep(5000, 100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Three cases follow: a disconnected profile triggers a connect, a connecting
                    // one is waited out, and a connected one is checked against the chosen device.
                    // Any other state reports false.
                    int prof_state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                    if (prof_state == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.e("Omkar", "00000000000000000000");
                        try {
                            // BluetoothA2dp.connect is not public API, so it is reached by
                            // reflection. If reflection fails, a false status is sent.
                            a2dp.getClass().getMethod("connect", new Class[]{BluetoothDevice.class}).invoke(a2dp, new Object[]{bluetoothDevice});
                            try {
                                Thread.sleep(5000, 100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            int new_state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                            // Success requires the chosen device to be among the proxy's connected
                            // devices; a change in profile state alone is not enough.
                            List<BluetoothDevice> list = a2dp.getConnectedDevices();
                            Log.e("Omkar", "QWERTY" + new_state + "\nxx" + a2dp.getConnectedDevices());
                            if (list.contains(bluetoothDevice)) {
                                statusSent = true;
                                callback.connectStatus(true);
                            } else {
                                callback.connectStatus(false);
                                statusSent = true;
                            }
                        } catch (IllegalAccessException ex) {
                            ex.printStackTrace();
                            callback.connectStatus(false);
                        } catch (InvocationTargetException ex) {
                            ex.printStackTrace();
                            callback.connectStatus(false);
                        } catch (NoSuchMethodException ex) {
                            Log.e(TAG, "ERRORRRRR");
                            ex.printStackTrace();
                            callback.connectStatus(false);
                        }
                        return;
                    }
                    if (prof_state == BluetoothProfile.STATE_CONNECTING) {
                        Log.e(TAG, "Connecting State=");
                        // Polls the profile state with no delay until it leaves STATE_CONNECTING,
                        // then falls through to the connected check below.
                        while (prof_state == BluetoothProfile.STATE_CONNECTING) {
                            prof_state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                        }
                        Log.e(TAG, "Connected");
                        prof_state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                    }
                    if (prof_state == BluetoothProfile.STATE_CONNECTED) {
                        // A2DP may be connected to a different device, and membership in
                        // getConnectedDevices tells the chosen device from another one.
                        List<BluetoothDevice> list = a2dp.getConnectedDevices();
                        Log.e("Omkar", "QWERTY" + prof_state + "\nxx" + a2dp.getConnectedDevices());
                        if (list.contains(bluetoothDevice)) {
                            Log.e(TAG, "Connected to correct bot");
                            statusSent = true;
                            callback.connectStatus(true);
                        } else {
                            Log.e(TAG, "Connected to wrong bot");
                            try {
                                // Tries to connect the chosen device. Reflection failures are only
                                // printed, and the check below still runs. The 5 s wait happens
                                // only when the invoke succeeds.
                                a2dp.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dp, bluetoothDevice);
                                try {
                                    Thread.sleep(5000, 100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            } catch (NoSuchMethodException ex) {
                                ex.printStackTrace();
                            } catch (IllegalAccessException ex) {
                                ex.printStackTrace();
                            } catch (InvocationTargetException ex) {
                                ex.printStackTrace();
                            }
                            int new_state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                            List<BluetoothDevice> connectedAfterRetry = a2dp.getConnectedDevices();
                            Log.e("Omkar", "QWERTY" + new_state + "\nxx" + a2dp.getConnectedDevices());
                            if (connectedAfterRetry.contains(bluetoothDevice)) {
                                statusSent = true;
                                callback.connectStatus(true);
                            } else {
                                callback.connectStatus(false);
                            }
                        }
                    } else {
                        callback.connectStatus(false);
                        Log.e("OMKAR", "A2DP Disconnected");
                    }
                }
                }}).start();

            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.e("OMKAR", " bluetooth device disconnected");
            }
        }, BluetoothProfile.A2DP);

    }

    /**
     * The mode is set on the calling thread, while the speakerphone, A2DP and SCO switches run on
     * a new thread and may finish after this returns. true turns speakerphone off, A2DP on and SCO
     * off; false turns speakerphone on, A2DP off and starts SCO.
     */
    public void routeDevice(boolean isBluetooth) {
        audioMgr = audioManager(application);
        audioMgr.setMode(AudioManager.MODE_NORMAL);
        if (isBluetooth) {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    audioMgr.setSpeakerphoneOn(false);
                    Log.e(A2DPManager.TAG, "a2dp status is " + audioMgr.isBluetoothA2dpOn());
                    audioMgr.setBluetoothA2dpOn(true);
                    audioMgr.stopBluetoothSco();
                    Log.e("Bluetooth", "on Device");
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    audioMgr.setSpeakerphoneOn(true);
                    audioMgr.setBluetoothA2dpOn(false);
                    audioMgr.startBluetoothSco();
                    Log.d("Bluetooth", "on Phone");
                }
            }).start();
        }
    }
    /**
     * Returns true on every path, whether or not a service was started, so callers cannot learn
     * the outcome from the return value.
     */
    public boolean startService(Context context, boolean mode) {
        List<ResolveInfo> allServices;
        Log.e(TAG, "calling do startService");
        Intent intent = new Intent(context, Connector.class);
        intent.putExtra("ID", deviceName);
        intent.putExtra("operation", mode);
        Log.e(TAG,"getting intent do startService");
        // GET_ACTIVITIES does not narrow a service query.
        allServices = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_ACTIVITIES);
        Log.e(TAG,"getting intent do startService 1 "+allServices.size());
        // A service is started only when exactly one resolves; zero or several matches are just
        // logged.
        if (allServices.isEmpty()) {
            Log.e(TAG, "could not find any service");
        } else if (allServices.size() > 1) {
            Log.e(TAG, "multiple services found");
        } else if (allServices.size() == 1) {
            Log.e(TAG, "single services found");
            ServiceInfo serviceInfo = allServices.get(0).serviceInfo;
            try {
                // The copy already carries the ID and operation extras; they are put again before
                // the explicit component is set.
                Intent explicitIntent = new Intent(intent);
                explicitIntent.putExtra("ID", deviceName);
                explicitIntent.putExtra("operation", mode);
                explicitIntent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
                context.startService(explicitIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e(TAG, "invalid services found");
        }
        return true;
    }
}

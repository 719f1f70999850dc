/*
 * Runs a Classic Bluetooth RFCOMM link to a bonded device and reports progress as state changes.
 * enable() resets the adapter and connect() picks a bonded device by name or address fragment. A
 * ConnectThread then opens the socket, and connected() starts an RXThread_BLE that reads it.
 * setState() records each state and sends it through mHandler; handleMessage() updates the
 * enabled, connected and scan flags and forwards states and incoming frames to callback. Connect
 * failures and writes without a socket call reConnect(), which repeats enable() and connect() up
 * to three times before reporting STATE_DISCONNECTED.
 */
package com.rendato.app_bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.DeviceLayer;
import comm.rendato.app_bluetooth.comm.TransportLayer;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class bluetoothDevice extends DeviceLayer implements CommHandler.Callback
{
    public static String TAG = "BluetoothLibraryX";
    /**
     * Service UUID that ConnectThread passes to createRfcommSocketToServiceRecord().
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so it is shared by every instance. It counts reConnect() attempts and is reset after
     * a successful connect, by scanDevices() and when reConnect() gives up.
     */
    static int retryCount = 0;
    public String device_name;
    private RXThread_BLE mrxthread = null;
    private ConnectThread mConnectThread;
    /**
     * Cached streams, filled lazily by getIns(), getOuts() and writeRXCharacteristic(). Only the
     * ConnectThread constructor clears them; closeSocket() does not.
     */
    InputStream ins = null;
    OutputStream outputStream = null;
    private CommHandler mHandler;
    private BluetoothAdapter BA;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Socket of the current link: set by ConnectThread.run() after connect() succeeds, read by
     * RXThread_BLE through getBluetoothSocket(), and cleared by closeSocket().
     */
    private BluetoothSocket mSocket;
    /**
     * Bonded device picked by connect(); startConnectThread() and unpairDevice() act on it.
     */
    private BluetoothDevice device;
    /**
     * Set by init() when it turned a running adapter off, so that the extra 3 s wait runs before
     * BA.enable().
     */
    boolean adapterResetFlag = false;
    private int mState;
    /**
     * Read by RXThread_BLE's reader, which skips the stream while this is 1; each new RXThread_BLE
     * sets it back to 0.
     */
    public int mode = 0;  // data mode
    boolean scanflag = false;

    public bluetoothDevice(Object context)
    {
        super(context);
        // The handler is built with this object as its CommHandler.Callback; handleMessage() below
        // is that callback.
        mHandler = new CommHandler(this);
    }

    /**
     * Returns false and sends STATE_DISCONNECTED when no bonded device matches; otherwise returns
     * whether the connect thread was started.
     */
    @Override
    public boolean connect(String name)
    {
        device_name = name;
        // Needs a name of at least 9 characters. Characters 5 to 8 form the address fragment:
        // "abcde1A2B" gives "1A:2B", which is matched against bonded addresses.
        String address = device_name.substring(5, 7) + ":" + device_name.substring(7, 9);
        String cleanName = "" + device_name.substring(5, 9);
        Log.e("Device", address + "");

        Log.e(TAG, "Attempting to connect...");
        // BA is assigned only by init() and unpairDevice(), so one of them has to run before
        // connect().
        pairedDevices = BA.getBondedDevices();
        device = null;

        Boolean found = false, foundLegacy = false;

        if (device_name.substring(5, 6).equalsIgnoreCase("d") || device_name.substring(5, 6).equalsIgnoreCase("k"))
        {
            found = false;
            foundLegacy = false;
        } else
        {
            foundLegacy = false;
        }
        if (pairedDevices != null)
        {
            for (BluetoothDevice bt : pairedDevices)
            {
                Log.e(TAG, "present devices is " + bt.getName() + ":" + name);
                Log.e("Device", bt.getAddress() + "---" + bt.getName());
                if (bt.getAddress().contains(address))
                    Log.e("Device", "Address Found");
                if (bt.getName() != null && bt.getName().contains("MIKO"))
                    Log.e("Device", "Name Found");
                // Takes the first device, in the bonded set's iteration order, that either carries
                // the fixed name below (any case) with an address containing the fragment, or
                // whose name equals the full name given, ignoring case.
                if ("miko".equalsIgnoreCase(bt.getName()) && bt.getAddress().contains(address))
                {
                    device = bt;
                    found = true;
                    break;
                } else if (device_name.equalsIgnoreCase(bt.getName()))
                {

                    device = bt;
                    foundLegacy = true;
                    break;
                }
            }
            // device is cleared above, so a device matched by an earlier call is not reused.
            if (device == null)
            {
                Log.e(TAG, "Device is null!");
                setState(STATE_DISCONNECTED);  // failed
                return false;
            } else
            {
                Log.e("GG", "connecting to device name  " + device.getName());
                return startConnectThread(device.getName());
            }
        } else
        {
            Log.e(TAG, "Cannot find device");
            setState(STATE_DISCONNECTED);  // failed
            return false;
        }
    }

    /**
     * Opens the socket off the caller's thread. The constructor creates the socket. run() waits
     * 500 ms, connects, publishes the socket and starts reading via connected(); any failure goes
     * to reConnect().
     */
    private class ConnectThread extends Thread
    {
        private BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device)
        {

            try
            {
                mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                Log.e("ZZ", "Created socket");
                // Drops the streams of an earlier socket so that getIns(), getOuts() and
                // writeRXCharacteristic() fetch them from the new one.
                outputStream = null;
                ins = null;
            } catch (Exception e)
            {

                Log.e("ZZ", "Socket Type: create() failed" + e.getMessage());
                // A null socket makes run() go straight to reConnect().
                mmSocket = null;
            }
        }

        public void cancel()
        {

            // Closes this thread's socket through the shared field, which closeSocket() clears.
            mSocket = mmSocket;
            if (mSocket != null)
            {
                closeSocket();
            }

        }

        @Override
        public void run()
        {
            Log.e("ZZ", "running connect thread");

            if (mmSocket == null)
            {
                reConnect();
            } else
            {
                Log.e("ZZ", "Attempting to connect socket...");

                try
                {
                    sleep(500);
                    // connect() blocks until the link is up or fails; a failure closes the socket
                    // and uses one reconnect attempt via connectionFailed().
                    if (!mmSocket.isConnected())
                        mmSocket.connect();

                    Log.e("ZZ", "Socket created successfully");

                } catch (Exception e)
                {
                    Log.e(TAG, "Couldn't establish Bluetooth connection!");
                    try
                    {
                        mmSocket.close();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    mmSocket = null;
                    connectionFailed();
                    return;
                }
                Log.e("ZZ", "completed connect thread");
                // mSocket must be set before connected(), since the new RXThread_BLE reader gets
                // its input stream through getBluetoothSocket().
                mSocket = mmSocket;
                // stopScan() cancels discovery and dispatches STOP_SCAN before STATE_CONNECTED is
                // sent.
                stopScan();

                connected(mSocket);

                // Reset after connected() returns, so the next failure gets three attempts again.
                retryCount = 0;
            }

        }
    }

    /**
     * Both failure paths hand over to reConnect(), which counts the attempt.
     */
    private void connectionFailed()
    {
        Log.e("ZZ", "connection failed");
        reConnect();
    }

    private void connectionLost()
    {
        Log.e("ZZ", "connection lost");
        reConnect();
    }

    /**
     * Synchronized with getState(), connected() and stopThreadsSocketBA(). It records the state
     * and sends it as an Integer with MESSAGE_STATE_CHANGE, which handleMessage() turns into flag
     * updates and callback calls.
     */
    private synchronized void setState(int state)
    {
        Log.e(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        Message m = new Message();
        m.setTag(MESSAGE_STATE_CHANGE);
        m.setObject(state);
        mHandler.dispatchMessage(m);
    }

    /**
     * Close errors are only printed; the field is cleared either way, so a second call does
     * nothing.
     */
    public void closeSocket()
    {
        if (mSocket != null)
        {
            Log.e(TAG, "Bluetooth socket closed");
            try
            {
                mSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * Blocks the caller for about 3 s, or about 6 s plus thread joins when the adapter was already
     * on. Returns false only if a sleep is interrupted.
     */
    public boolean init()
    {
        boolean success = true;
        if (BA == null)
        {
            BA = BluetoothAdapter.getDefaultAdapter();
            Log.e(TAG, "Initializing bluetooth adapter...");
        }
        if (BA != null && BA.isEnabled())
        {
            Log.e(TAG, "bluetooth is enabled ");

            // Stops the threads, closes the socket, sends STATE_NONE and turns the adapter off, so
            // the link is rebuilt from scratch.
            stopThreadsSocketBA();
            adapterResetFlag = true;
        } else
            Log.e(TAG, "Enabling bluetooth adapter...");
        try
        {
            if (adapterResetFlag)
            {
                Thread.sleep(3000);
                adapterResetFlag = false;
            }
            // BluetoothAdapter.enable() returns before the adapter is on; the 3 s sleep comes
            // before bonded devices are read.
            BA.enable();
            Log.e(TAG, "BA Enabled!");


            Thread.sleep(3000);
            // The returned list is discarded; the call only logs the bonded names and refreshes
            // pairedDevices.
            getDevices();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Starts no discovery; it only resets retryCount so that the next reConnect() has three
     * attempts again.
     */
    @Override
    public void scanDevices()
    {
        retryCount = 0;
    }

    /**
     * enabled and connected are inherited flags, written in this class only by handleMessage()
     * through the setters.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Sends STATE_ENABLED only after init() returns true; on failure, stopThreadsSocketBA() sends
     * STATE_NONE instead.
     */
    @Override
    public boolean enable()
    {
        Log.e(TAG, "Enabling file device ");

        boolean status = init();
        Log.e(TAG, "done enabling the device " + status);

        if (status)
        {
            setState(STATE_ENABLED);

            Log.e(TAG, "calling callback message");
        } else
        {
            Log.e(TAG, "Init status false, calling stopThreadsSocketBA");
            stopThreadsSocketBA();
        }


        return status;
    }

    public void setEnabled(boolean b)
    {
        this.enabled = b;
    }

    public void setConnected(boolean b)
    {
        this.connected = b;
    }

    /**
     * Not a pure query: with no adapter yet, it runs stopThreadsSocketBA(), which sends
     * STATE_NONE, and returns false.
     */
    @Override
    public boolean isOn()
    {

        boolean status = false;

        if (BA != null)
        {
            if (BA.isEnabled())
            {
                Log.e("ZZ", "enabled : setting connected");
                status = true;

            } else
            {
                Log.e("ZZ", "disabled : setting disconnected");
            }
        } else
            stopThreadsSocketBA();

        return status;
    }

    @Override
    public boolean isScanning()
    {

        return scanflag;
    }

    @Override
    public void disable()
    {
        toggleOffAdaptor();
    }

    public void setScanFlag(boolean b)
    {
        this.scanflag = b;
    }

    /**
     * With retryCount at 0, 1 or 2 it runs enable() and, if that succeeds, connect() with the last
     * name given, then counts up. The fourth call sees 3, sends STATE_DISCONNECTED and resets to
     * 0. device_name must already be set by connect(), and a connect that later fails in
     * ConnectThread calls back in here from that thread.
     */
    @Override
    public void reConnect()
    {
        boolean status = false;
        if (retryCount < 3)
        {
            status = enable();
            if (status) connect(device_name);
            retryCount++;

        } else
        {
            setState(STATE_DISCONNECTED);  // failed
            retryCount = 0;
        }
    }

    /**
     * Only the device picked by connect() is unpaired. If connect() picked none, device is null
     * and no bonded device matches. Any failure is logged by its message.
     */
    @Override
    public void unpairDevice()
    {
        try
        {
            if (BA == null)
                BA = BluetoothAdapter.getDefaultAdapter();


            if (null != BA)
            {
                Set<BluetoothDevice> bondedDevices = BA.getBondedDevices();

                for (BluetoothDevice dev : bondedDevices)
                {
                    // Only the robot chosen by connect() is unpaired.
                    if (!dev.equals(device))
                        continue;
                    Method m = null;
                    Log.d("unpairDevice()", "Start Un-Pairing...");
                    // Calls removeBond through reflection.
                    m = dev.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(dev, (Object[]) null);
                    Log.d("unpairDevice()", "Un-Pairing finished.");
                }
            }
        } catch (Exception e)
        {

            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * BA must already be set; returns one name per bonded device, in the set's iteration order.
     */
    @Override
    public ArrayList<String> getDevices()
    {
        pairedDevices = BA.getBondedDevices();
        ArrayList<String> list = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices)
        {
            list.add(device.getName());
            Log.e("GG", "paired device name  " + device.getName());

        }
        return list;
    }

    @Override
    public int getMode()
    {
        return mode;
    }

    /**
     * RXThread_BLE's reader stops reading the stream while the mode is 1, until it is set back to
     * 0 or a new read thread starts.
     */
    @Override
    public void setMode(int modeType)
    {
        mode = modeType;
    }

    /**
     * Each known state first updates its flag, then forwards the same message to callback;
     * STATE_RECONNECT runs reConnect() before forwarding. States without a case, such as
     * STATE_CONNECTING, are not forwarded, and every message returns true.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_STATE_CHANGE:
                // This tag carries an Integer state code.
                int state = (int) msg.getObject();
                Log.e(TAG, "MESSAGE_STATE_CHANGE: " + state);
                switch (state)
                {
                    case STATE_CONNECTED:
                        setConnected(true);
                        callback.handleMessage(msg);
                        break;

                    // STATE_NONE clears enabled only; connected keeps its value until
                    // STATE_DISCONNECTED arrives.
                    case STATE_NONE:
                        setEnabled(false);
                        Log.e(TAG, "State is NONE");
                        callback.handleMessage(msg);
                        break;

                    case STATE_DISCONNECTED:  // failed
                        setConnected(false);

                        callback.handleMessage(msg);
                        break;

                    case STATE_ENABLED:
                        setEnabled(true);
                        callback.handleMessage(msg);
                        break;

                    case STATE_SCANNING:
                        setScanFlag(true);
                        callback.handleMessage(msg);
                        break;


                    case STOP_SCAN:
                        setScanFlag(false);
                        callback.handleMessage(msg);
                        break;

                    case STATE_RECONNECT:
                        reConnect();
                        Log.e(TAG, "State is STATE_RECONNECT");
                        callback.handleMessage(msg);
                        break;


                }
                break;
            // Frames from RXThread_BLE reach callback unchanged.
            case READ_MESSAGE:
                callback.handleMessage(msg);
                break;


        }
        return true;
    }

    /**
     * Returns true once the thread is started, not when the link is up. With the adapter off it
     * stops connecting and reading, sends STATE_DISCONNECTED and returns false.
     */
    @Override
    public boolean startConnectThread(String deviceName)
    {
        boolean status = false;
        if (isOn())
        {
            Log.e("GG", "create mConnectThread");

            // Connects to the device field chosen in connect(); deviceName is not used.
            mConnectThread = new ConnectThread(device);
            mConnectThread.start();
            Log.e("GG", "start mConnectThread");

            setState(STATE_CONNECTING);
            Log.e("GG", "start STATE_CONNECTING");

            status = true;
        } else
        {
            stopConnectThread();
            Log.e("GG", "error in starting thread STATE_CONNECTING");
        }

        return status;
    }

    /**
     * STATE_NONE is sent even when there is no adapter to turn off.
     */
    @Override
    public void toggleOffAdaptor()
    {
        if (BA != null)
            BA.disable();
        setState(STATE_NONE);
    }

    /**
     * Stops any previous reader, waiting up to 2 s, before starting a new one, so only one
     * RXThread_BLE reads the socket.
     */
    public synchronized void connected(BluetoothSocket socket)
    {
        Log.e(TAG,"entering connected");
        stopReadThread();
        Log.e(TAG,"waiting for threads to exit connected");
        if (!startReadThread())
        {
            Log.e(TAG, "Error in starting the read thread");
            setState(STATE_DISCONNECTED);  // failed
            reConnect();
        } else
        {
            Log.e("ZZ", "start RXThread_BLE thread");
            setState(STATE_CONNECTED);

            Log.e("ZZ", "start STATE_CONNECTED");
        }

    }

    public BluetoothSocket getBluetoothSocket()
    {
        return mSocket;
    }


    /**
     * Reads one chunk of whatever is waiting and returns exactly the bytes read. Any failure
     * returns null, including no socket, or end of stream, where read() returns -1 and the array
     * size goes negative.
     */
    @Override
    public byte[] readBuffer(int bytes)
    {
        byte[] buffer = new byte[TransportLayer.DEFAULT_BUFFER_SIZE+ 3];
        int totalReadBytes = 0;
        byte[] readData = null;
        try
        {
            ins = getIns();
            totalReadBytes = ins.read(buffer);
            readData = new byte[totalReadBytes];
            System.arraycopy(buffer, 0, readData, 0, readData.length);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return readData;
    }

    /**
     * Always returns null.
     */
    @Override
    public byte[] read(int bytes)
    {
        return null;
    }

    /**
     * Returns true only after write() and flush() both succeed. With no socket it starts
     * reConnect() and returns false; a failed write sends STATE_DISCONNECTED and returns false.
     */
    public boolean writeRXCharacteristic(byte[] value)
    {
        boolean sent = false;
        try
        {
            if (mSocket == null)
            {
                Log.e(TAG, "socket is null ");
                reConnect();
            } else
            {
                if (outputStream == null)
                {
                    outputStream = mSocket.getOutputStream();
                }
                Log.e("ZZ", "checking the input stream");
                Log.e("ZZ", "completed checking input stream,writing the value");
                Log.e("TIME", "writing data" + System.currentTimeMillis());

                outputStream.write(value);
                outputStream.flush();
                Log.e("TIME", "completed writing data" + System.currentTimeMillis());
                Log.e(TAG, "write TXchar - status=");
                sent = true;
            }
        } catch (Exception e)
        {
            Log.e(TAG, "error in writing data");
            setState(STATE_DISCONNECTED);  // failed

        }
        return sent;
    }


    /**
     * On success it returns data.length, for example 20 for a 20-byte frame.
     */
    @Override
    public int write(byte[] data)
    {
        int bytes = -1;
        try
        {
            // Returns -1 without writing unless the adapter is on, connected is set and data is
            // non-null, and -1 as well when the write fails.
            if (isOn() && isConnected() && data != null)
            {
                Log.d(TAG, "start writing data ");
                long writeStart = System.currentTimeMillis();
                boolean sent = writeRXCharacteristic(data);
                long writeEnd = System.currentTimeMillis();
                Log.d(TAG, "time taken to write data is " + (writeEnd - writeStart));
                if (sent) bytes = data.length;
            } else
                Log.e(TAG, "the devices is not ON or connected");
        } catch (Exception e)
        {
            Log.e(TAG, "Exception in writing data " + e.getMessage());
        }
        return bytes;
    }

    /**
     * Opens the stream once and caches it. With no socket the exception is printed and null is
     * returned, which readBuffer() and getInputStreamAvailable() turn into null and 0.
     */
    @Override
    public InputStream getIns()
    {
        try
        {
            if (ins == null)
                ins = getBluetoothSocket().getInputStream();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ins;


    }

    /**
     * Same caching as getIns(); returns null when there is no socket.
     */
    @Override
    public OutputStream getOuts()
    {
        try
        {
            if (outputStream == null)
                outputStream = getBluetoothSocket().getOutputStream();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return outputStream;

    }

    /**
     * Returns 0 on any failure, so 0 means either nothing waiting or no stream.
     */
    @Override
    public int getInputStreamAvailable()
    {
        int i = 0;
        try
        {
            ins = getIns();
            i = ins.available();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * Locks this object, the same monitor as setState(), so it sees the last state written.
     */
    public int getState()
    {
        int state;
        synchronized (this)
        {
            state = mState;
        }
        return state;
    }

    /**
     * RXThread_BLE dispatches its frames and STATE_RECONNECT through this handler.
     */
    public CommHandler getHandler()
    {
        return mHandler;

    }

    /**
     * Constructing RXThread_BLE also resets mode to 0; its reader fetches the socket stream only
     * once the thread runs.
     */
    @Override
    public boolean startReadThread()
    {

        boolean status = true;
        mrxthread = new RXThread_BLE(this);
        if (mrxthread != null)
        {
            Log.e(TAG, "starting the read thread");
            mrxthread.start();
        } else
        {
            Log.e(TAG, "error in starting the read thread");
            status = false;
        }
        return status;
    }

    /**
     * Closes the connect thread's socket through its cancel(), waits up to 2 s for the thread,
     * stops the reader and sends STATE_DISCONNECTED; errors are only logged.
     */
    @Override
    public void stopConnectThread()
    {
        Log.e(TAG, "stopping connect thread");
        try
        {
            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread.join(2000);
                mConnectThread = null;
            }
            stopReadThread();
            setState(STATE_DISCONNECTED);
        } catch (Exception e)
        {
            Log.e(TAG, "stopping connect thread " + e.getMessage());
        }

    }

    /**
     * cancel() queues SHUTDOWN to wake the dispatch loop, and join() waits up to 2 s for it. The
     * inner reader loop ends on its own when it sees the shared flag. The reference is cleared
     * even if the thread is still alive after the timeout.
     */
    @Override
    public void stopReadThread()
    {
        if (mrxthread != null)
        {
            try
            {
                Log.e(TAG, "stopping stopReadThread thread ");
                mrxthread.cancel();
                mrxthread.join(2000);
                mrxthread = null;
                Log.e(TAG, "completed stopping stopReadThread thread ");
            } catch (Exception e)
            {
                Log.e(TAG, "stopping stopReadThread thread " + e.getMessage());
            }
        }
    }

    /**
     * The STOP_SCAN state clears scanflag in handleMessage().
     */
    @Override
    public void stopScan()
    {
        Log.e(TAG, "entered --stopScan");
        if (BA != null)
            BA.cancelDiscovery();
        setState(STOP_SCAN);
        Log.e(TAG, "completed --stopScan");
    }

    /**
     * Stops the reader and waits for it without a time limit, then cancels the connect thread
     * without waiting and closes the socket. It then sends STATE_NONE and turns the adapter off,
     * which sends STATE_NONE a second time.
     */
    public synchronized void stopThreadsSocketBA()
    {
        Log.e(TAG, "Stopping threads, closing socket and disabling BA");
        try
        {
            if (mrxthread != null)
            {
                Log.e(TAG, "Destroying rx thread...");
                mrxthread.cancel();
                mrxthread.join();
                mrxthread = null;
            }

            if (mConnectThread != null)
            {
                Log.e(TAG, "Destroying connect thread...");
                mConnectThread.cancel();
                mConnectThread = null;
            }
            closeSocket();
        } catch (Exception e)
        {
            Log.e(TAG, "error in shutdown");
        }

        //Disable phone bluetooth
        setState(STATE_NONE);
        toggleOffAdaptor();

    }


}

/*
 * Drives a device layer from state-machine callbacks: enable, disable, connect, scan and stop-scan
 * are passed on to the public DeviceLayer field, and the other do methods only log. Each trigger
 * method runs its matching do method and then logs. dispatchEvent runs the trigger for "enable" or
 * "error", or onEnd for "end", on a new thread. doEnable and doConnect report a false result from
 * the layer by dispatching "error", which reaches doError asynchronously. deviceLayer must be
 * assigned before any method that uses it, and doConnect uses the address from setDeviceAddress.
 */
package com.rendato.arya.comm.device;

import com.rendato.app_bluetooth.device.CommObjectStateMachineInterface;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.DeviceLayer;

public class CommObject implements CommObjectStateMachineInterface
{
    /**
     * Read only by doConnect, which passes it to deviceLayer.connect; it stays null until
     * setDeviceAddress is called.
     */
    private String deviceAddress;
    /**
     * Stored by the constructor and not read anywhere in this class.
     */
    Object owner;
    public DeviceLayer deviceLayer;

    public CommObject(Object owner) {
        this.owner = owner;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * Reached from dispatchEvent("end") and has no effect.
     */
    public void onEnd() {

    }


    public void triggerEnable() {
        doEnable();
        Log.e("CommObject", "triggering event enable ");
    }

    // Handles the named state machine event on a separate thread.
    public void dispatchEvent(final String eventName) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                // Exceptions from the chosen handler are caught and printed here, so they never
                // reach the caller, which returns as soon as the thread starts.
                try {


                    Log.e("CommObject", "runninng handler for doComplete");

                    // The three name checks are independent and exact, so a name that matches none
                    // of them runs no handler.
                    if (eventName.equals("enable"))
                        triggerEnable();

                    if (eventName.equals("error"))
                        triggerError();

                    if (eventName.equals("end"))
                        onEnd();



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();


    }
    public void triggerDisable()
    {
        doDisable();
        Log.e("CommObject", "triggering event disable ");
    }

    public void triggerError()
    {
        doError();
        Log.e("CommObject", "triggering event error");
    }

    @Override
    public void doConnect() {
        Log.e("CommObject", "Entering doConnect "+getDeviceAddress());


        // Only a false return turns into an "error" event, which goes through triggerError on
        // another thread. A true return ends the method.
        if (!deviceLayer.connect(getDeviceAddress())) {
            Log.e("CommObject", "error in connecting to the device");
            dispatchEvent("error");
        }

    }
    @Override
    public void doDisable() {
        Log.e("CommObject", "Entering doDisable");

        deviceLayer.disable();

    }

    @Override
    public void doDisconnect() {
        Log.e("CommObject", "Entered doDisconnect state");

    }

    @Override
    public void doEnable() {
        Log.e("CommObject", "Entering doEnable");

        // Failure follows the same path as doConnect: a false return from enable dispatches
        // "error".
        if(!deviceLayer.enable())
        {
            Log.e("CommObject", "changing to error state");

            dispatchEvent("error");
        }


    }

    @Override
    public void doError() {
        Log.e("CommObject", "Entered error state");


    }

    @Override
    public void doExitRun() {
        Log.e("CommObject", "Entering doExitRun");

    }

    @Override
    public void doPair() {
        Log.e("CommObject", "Entering doPair");

    }

    @Override
    public void doRun() {
        Log.e("CommObject", "Entering doRun");

    }

    @Override
    public void doScan() {
        Log.e("CommObject", "Entered doScan state");

        // Scanning is left to the device layer, and this method returns once scanDevices returns.
        deviceLayer.scanDevices();

        Log.e("CommObject", "completed doScan state");
    }

    public void triggerConnect()
    {
        doConnect();
        Log.e("CommObject", "triggering event connect");
    }

    @Override
    public void endScan() {
        Log.e("CommObject", "Entered endScan state");
        // Stopping the scan is left to the device layer.
        deviceLayer.stopScan();

        Log.e("CommObject", "completed endScan state");
    }

    public void triggerScan()
    {

        doScan();
        Log.e("CommObject", "triggering event scan"+ " current State "     );
    }
}

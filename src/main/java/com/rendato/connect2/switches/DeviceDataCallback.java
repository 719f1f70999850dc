package com.rendato.connect2.switches;

import android.os.RemoteException;

/**
 * Registered with BluetoothSwitcherService.DeviceManagementBinder; the service calls it when the
 * A2DP state of a device changes and once its audio proxy is available.
 */
public interface DeviceDataCallback {

	   void onDeviceDataChanged() throws RemoteException;

	   void onAudioProxyAvailable() throws RemoteException;

	   /**
	    * Base for local implementations, in the shape of a generated AIDL stub.
	    */
	   abstract class Stub implements DeviceDataCallback
	   {
	   }
}

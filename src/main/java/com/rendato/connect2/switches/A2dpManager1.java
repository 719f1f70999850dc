/*
 * Controls A2DP audio connections to bonded Bluetooth devices. `init` must run first: it stores
 * the activity, listens for adapter state changes on the application context, and starts and binds
 * `BluetoothSwitcherService`. Once the service binds, its binder is stored and
 * `mDeviceDataCallback` is registered with it. When the service reports that an audio proxy is
 * available, the proxy is fetched from the binder. `toggleDeviceState(String)` needs that proxy
 * before it can connect or disconnect a device, and `close` releases the callback, the binding and
 * the receiver.
 */
package com.rendato.connect2.switches;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.rendato.arya.comm.utils.Log;

import java.util.List;
import java.util.Set;

public class A2dpManager1 {
	   private BluetoothAdapter mBluetoothAdapter;
	   private BluetoothA2dpCompat mAudioProxy;
	   Activity act;
	   /**
	    * Devices still connecting are treated as connected too.
	    */
	   private final static int[] STATES_CONNECTED = { BluetoothA2dpCompat.STATE_CONNECTED, 
													   BluetoothA2dpCompat.STATE_CONNECTING  };
	   private BluetoothSwitcherService.DeviceManagementBinder mDeviceManagementBinder;
	   /**
	    * Only `ACTION_STATE_CHANGED` is acted on, and it re-runs `updateApplicationState`; any
	    * other action is just logged.
	    */
	   private final BroadcastReceiver mBroadcastReceiver =
	      new BroadcastReceiver()
	      {
	         @Override
	         public void onReceive(Context context, Intent intent)
	         {
	           final String action = intent.getAction();
	           Log.e("ZZ", "bluetooth state is changed");
	             
	            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
	            {
	               updateApplicationState();
	            }
	         }
	      };
	      
	   /**
	    * Binders of any other type are ignored, so no callback gets registered. A disconnect
	    * leaves the stored binder and proxy in place.
	    */
	   private final ServiceConnection mServiceConnection = new ServiceConnection()
	   {

	      @Override
	      public void onServiceConnected(ComponentName className, IBinder service)
	      {
	         Log.e("ZZ", "bluetoothswticher onServiceConnected");

	         if (service instanceof BluetoothSwitcherService.DeviceManagementBinder)
	         {
	        	 Log.e("ZZ", "bluetoothswticher onDeviceManagerConnected");

	            onDeviceManagerConnected((BluetoothSwitcherService.DeviceManagementBinder) service);
	         }
	      }

	      @Override
	      public void onServiceDisconnected(ComponentName name)
	      {
	         Log.e("ZZ", "bluetoothswticher onServiceDisconnected");

	      }

	   };
	   
	   /**
	    * Only `onAudioProxyAvailable` has an effect: it fetches the proxy from the binder.
	    */
	   private final DeviceDataCallback mDeviceDataCallback = new DeviceDataCallback.Stub()
	   {
	      @Override
	      public void onDeviceDataChanged() throws RemoteException
	      {   	  Log.e("ZZ", "onDeviceDataChanged");
	      
	      }

	      @Override
	      public void onAudioProxyAvailable() throws RemoteException
	      {
	    	  Log.e("ZZ", "onAudioProxyAvailable");
	         onAudioProxyAvailable1();
	      }
	      
	   };
	   
	   private void attemptEnableBluetooth()
	   {
	      // `enable()` only starts turning the adapter on; `false` means the request was not
	      // started.
	      if (!mBluetoothAdapter.enable())
	      {
	    	  Log.e("ZZ", "enabling the bluetooth device");
	      }
	   }
	   /**
	    * Returns `false` without a proxy. Otherwise it asks to disconnect every connected or
	    * connecting device and returns `true`, whatever each disconnect call returns.
	    */
	   private boolean disconnectAllDevices() {
		      final BluetoothA2dpCompat audioProxy = mAudioProxy;
		      if (audioProxy == null) {
		         return false;
		      }

		      final List<BluetoothDevice> connectedDevices = 
		    		  audioProxy.getDevicesMatchingConnectionStates(
		    		            STATES_CONNECTED);

		      for (BluetoothDevice bluetoothDevice : connectedDevices) {
		         audioProxy.disconnect(bluetoothDevice);
		      }

		      return true;
		   }
	   private void onAudioProxyAvailable1()
	   {
	         // `mDeviceManagementBinder` is set before the callback is registered, so it is not
	         // null when this runs.
	         mAudioProxy = mDeviceManagementBinder.getAudioProxy();
	   }
	      
	   public void close()
	   {
	      // The callback is released only if the service ever connected; the binding and the
	      // receiver were made on the application context, so they are released there.
	      if (mDeviceManagementBinder != null)
	      {
	         mDeviceManagementBinder.unregisterCallback(mDeviceDataCallback);
	      }
	      act.getApplication().unbindService(mServiceConnection);
	      
	      act.getApplication().unregisterReceiver(mBroadcastReceiver);
	   }
	      

	   private void onDeviceManagerConnected(
		         BluetoothSwitcherService.DeviceManagementBinder deviceManagementBinder)
		   {
		      // Assigned before registering so that a callback arriving right away can read the
		      // binder.
		      mDeviceManagementBinder = deviceManagementBinder;
		      mDeviceManagementBinder.registerCallback(mDeviceDataCallback);
	          Log.e("ZZ", "calling onDeviceDataChanged");
		   }

	   public void init(Activity act)
	   {
		   // Kept for `toggleDeviceState` and `close`, which both need it, so `init` must precede
		   // them.
		   this.act = act;
		      
		      
		      final IntentFilter bluetoothStateFilter = new IntentFilter();
		      
		      bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		      
		      // The receiver is registered on the application context, so it stays active beyond
		      // the activity until `close` unregisters it.
		      this.act.getApplication().registerReceiver(mBroadcastReceiver, bluetoothStateFilter);
		      
	         final Intent intent = new Intent(this.act.getApplication(), BluetoothSwitcherService.class);

	         // Starting the service as well as binding it keeps it running after `close` unbinds.
	         this.act.getApplication().startService(intent);
	         this.act.getApplication().bindService(intent, mServiceConnection, 
	               Context.BIND_AUTO_CREATE);
	         
		      
	      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	      // Runs once now, so an adapter that is already off is switched on without waiting for a
	      // broadcast.
	      updateApplicationState();
	   }
	   
	   /**
	    * Returns 0 when a connect or disconnect was issued. Returns -1 when the adapter is off,
	    * which instead launches the system enable request, when there is no adapter, when no
	    * bonded device name matches, ignoring case, or when the audio proxy has not arrived yet.
	    */
	   public int toggleDeviceState(String remoteDeviceName)
	   {
		    Log.e("ZZ", "toggleDeviceState");
		    BluetoothDevice bluetoothDevice = null;
		    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		    // When the adapter is off, the enable request is shown and -1 is returned; the caller
		    // must call again once Bluetooth is on. `FLAG_ACTIVITY_NEW_TASK` is added to the
		    // request.
		    if(btAdapter != null && !btAdapter.isEnabled())
		    {
		        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        btIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        act.startActivity(btIntent);
		        Log.e("ZZ", "btIntent");

		    }
		    else
		    {
		        if (btAdapter != null && btAdapter.isEnabled())
		        {
		            Set<BluetoothDevice> devices = btAdapter.getBondedDevices();

		            // the last bonded device with a matching name wins
		            for (BluetoothDevice device: devices)
		            {
		                // Devices with no name are skipped. For example, "speaker" matches a
		                // bonded device named "SPEAKER".
		                if (device.getName() != null && device.getName().equalsIgnoreCase(remoteDeviceName ))
		                {
	
		                    bluetoothDevice = device;
		                }
		            }

		            if (bluetoothDevice == null)
		            {
		                Log.e("ZZ", "device is null");
		                return -1;
		            }
		            // The proxy stays null until the service has reported that it is available.
		            if (mAudioProxy == null)
		            {
		                return -1;
		            }
		            Log.e("ZZ", "deivce found");
		            toggleDeviceState(bluetoothDevice);
		            return 0;

		            }
		        // Reached only when there is no adapter, because the enabled branch always
		        // returns.
		        Log.e("ZZ", "bluetooth adapter is disabled");
		    }
		    
		    return -1;
		}
	   
	   private void onDeviceStateChanged()
	   {
		   Log.e("ZZ", "device state is changed");
		   
	   }
	   
	   private void toggleDeviceState(final BluetoothDevice device)
	   {
	      // Only `STATE_DISCONNECTED` (0) leads to a connect. Any other value, such as
	      // `STATE_CONNECTING` (1) or `STATE_CONNECTED` (2), leads to a disconnect.
	      final int connectionState = mAudioProxy.getConnectionState(device);
	      
	      if (connectionState == BluetoothA2dpCompat.STATE_DISCONNECTED)
	      {
	    	  Log.e("ZZ", "connecting to device");
	         mAudioProxy.connect(device);
	      }
	      else
	      {
	    	  Log.e("ZZ", "disconnecting to device");
	         mAudioProxy.disconnect(device);
	         
	      }
	   }
	   
	   private void updateApplicationState()
	   {
	        
	      // The adapter is null on hardware without Bluetooth. `enable()` is asynchronous: its
	      // state-change broadcasts call this method again, and once the adapter is on, the last
	      // branch only logs.
	      if (mBluetoothAdapter == null)
	      {
	    	  Log.e("ZZ", "bluetooth failure");
	      }
	      else if (mBluetoothAdapter.isEnabled() == false)
	      {
	    	  Log.e("ZZ", "enabling the bluetooth");
		      mBluetoothAdapter.enable();
	        
	      }
	      else
	      {
	    	  Log.e("ZZ", "getting the device list");
	      }
	   }
}

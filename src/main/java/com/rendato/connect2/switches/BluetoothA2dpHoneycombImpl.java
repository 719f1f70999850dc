package com.rendato.connect2.switches;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

/**
 * BluetoothA2dpCompat's implementation on the platform's A2DP profile proxy (BluetoothA2dp).
 * connect and disconnect are hidden on BluetoothA2dp, so they are reached by reflection; a failed
 * reflective call gives false.
 */
class BluetoothA2dpHoneycombImpl implements BluetoothA2dpCompat.BluetoothA2dpVersionImpl {

	   private static final String TAG = "BluetoothA2dpHoneycombImpl";

	   @Override
	   public String getStateChangedAction()
	   {
	      return BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
	   }

	   @Override
	   public String getExtraState()
	   {
	      return BluetoothProfile.EXTRA_STATE;
	   }

	   @Override
	   public String getExtraPreviousState()
	   {
	      return BluetoothProfile.EXTRA_PREVIOUS_STATE;
	   }

	   @Override
	   public boolean obtain(Context ctx, final BluetoothA2dpCompat.BluetoothA2dpStubCallback callback)
	   {
	      final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	      if (adapter == null)
	      {
	         return false;
	      }
	      return adapter.getProfileProxy(ctx, new BluetoothProfile.ServiceListener()
	      {
	         @Override
	         public void onServiceConnected(int profile, BluetoothProfile proxy)
	         {
	            callback.onProxyConnected(proxy);
	         }

	         @Override
	         public void onServiceDisconnected(int profile)
	         {
	            callback.onProxyDisconnected();
	         }
	      }, BluetoothProfile.A2DP);
	   }

	   @Override
	   public void shutdown(Object object)
	   {
	      BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) object);
	   }

	   @Override
	   public boolean connect(Object object, BluetoothDevice bluetoothDevice)
	   {
	      return invokeHidden(object, "connect", bluetoothDevice);
	   }

	   @Override
	   public boolean disconnect(Object object, BluetoothDevice bluetoothDevice)
	   {
	      return invokeHidden(object, "disconnect", bluetoothDevice);
	   }

	   @Override
	   public int getConnectionState(Object object, BluetoothDevice bluetoothDevice)
	   {
	      return ((BluetoothA2dp) object).getConnectionState(bluetoothDevice);
	   }

	   @Override
	   public List<BluetoothDevice> getDevicesMatchingConnectionStates(Object object, int[] states)
	   {
	      return ((BluetoothA2dp) object).getDevicesMatchingConnectionStates(states);
	   }

	   private boolean invokeHidden(Object object, String name, BluetoothDevice bluetoothDevice)
	   {
	      try
	      {
	         return (Boolean) object.getClass().getMethod(name, BluetoothDevice.class).invoke(object, bluetoothDevice);
	      }
	      catch (Exception e)
	      {
	         Log.e(TAG, name + " failed: " + e.toString());
	         return false;
	      }
	   }
}

package com.rendato.connect2.switches;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the A2DP proxy (BluetoothA2dpCompat) for its clients. A client binds, registers a
 * DeviceDataCallback and takes the proxy with getAudioProxy once onAudioProxyAvailable fires.
 */
public class BluetoothSwitcherService extends Service {

	   private static final String TAG = "BluetoothSwitcherService";

	   private final List<DeviceDataCallback> mCallbacks = new ArrayList<DeviceDataCallback>();
	   private final DeviceManagementBinder mBinder = new DeviceManagementBinder();
	   private BluetoothA2dpCompat mAudioProxy;

	   public class DeviceManagementBinder extends Binder
	   {
	      /**
	       * A callback registered after the proxy arrived hears onAudioProxyAvailable at once.
	       */
	      public void registerCallback(DeviceDataCallback callback)
	      {
	         mCallbacks.add(callback);
	         if (mAudioProxy != null)
	         {
	            notifyAudioProxyAvailable(callback);
	         }
	      }

	      public void unregisterCallback(DeviceDataCallback callback)
	      {
	         mCallbacks.remove(callback);
	      }

	      /** null until the platform's proxy has connected. */
	      public BluetoothA2dpCompat getAudioProxy()
	      {
	         return mAudioProxy;
	      }
	   }

	   private final BroadcastReceiver mStateReceiver = new BroadcastReceiver()
	   {
	      @Override
	      public void onReceive(Context context, Intent intent)
	      {
	         for (DeviceDataCallback callback : new ArrayList<DeviceDataCallback>(mCallbacks))
	         {
	            try
	            {
	               callback.onDeviceDataChanged();
	            }
	            catch (RemoteException e)
	            {
	               Log.e(TAG, "onDeviceDataChanged failed: " + e.toString());
	            }
	         }
	      }
	   };

	   @Override
	   public void onCreate()
	   {
	      super.onCreate();
	      registerReceiver(mStateReceiver, new IntentFilter(BluetoothA2dpCompat.ACTION_CONNECTION_STATE_CHANGED));
	      BluetoothA2dpCompat.obtain(this, new BluetoothA2dpCompat.BluetoothA2dpCompatCallback()
	      {
	         @Override
	         public void onProxyConnected(BluetoothA2dpCompat proxy)
	         {
	            mAudioProxy = proxy;
	            for (DeviceDataCallback callback : new ArrayList<DeviceDataCallback>(mCallbacks))
	            {
	               notifyAudioProxyAvailable(callback);
	            }
	         }

	         @Override
	         public void onProxyDisconnected()
	         {
	            mAudioProxy = null;
	         }
	      });
	   }

	   private void notifyAudioProxyAvailable(DeviceDataCallback callback)
	   {
	      try
	      {
	         callback.onAudioProxyAvailable();
	      }
	      catch (RemoteException e)
	      {
	         Log.e(TAG, "onAudioProxyAvailable failed: " + e.toString());
	      }
	   }

	   @Override
	   public IBinder onBind(Intent intent)
	   {
	      return mBinder;
	   }

	   @Override
	   public void onDestroy()
	   {
	      unregisterReceiver(mStateReceiver);
	      if (mAudioProxy != null)
	      {
	         mAudioProxy.shutdown();
	         mAudioProxy = null;
	      }
	      super.onDestroy();
	   }
}

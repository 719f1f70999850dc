package com.rendato.connect2.switches;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

/**
 * Wraps a platform A2DP proxy object. Every call is forwarded to the IMPL picked once for the
 * running SDK, with mProxy as its target.
 */
public class BluetoothA2dpCompat {

	

	   /**
	    * Receives the raw platform proxy from an IMPL, before obtain wraps it for the public
	    * callback.
	    */
	   interface BluetoothA2dpStubCallback
	   {
	    

	      /**
	       * Internal use only
	       * 
	       * Called when the proxy is successfully connected
	       * 
	       * @param permanentProxy
	       *            - the platform proxy object wrapped by the new
	       *            {@link BluetoothA2dpCompat}
	       */
	      void onProxyConnected(Object permanentProxy);

	      /**
	       * Internal use only
	       * 
	       * Called when the proxy is disconnected
	       */
	      void onProxyDisconnected();
	   }

	   /**
	    * One implementation per platform level. Each method takes the raw proxy object the IMPL
	    * handed out through onProxyConnected.
	    */
	   interface BluetoothA2dpVersionImpl
	   {

	      String getStateChangedAction();

	      String getExtraState();

	      String getExtraPreviousState();

	      boolean obtain(Context ctx, BluetoothA2dpStubCallback callback);

	      void shutdown(Object object);

	      boolean connect(Object object, BluetoothDevice bluetoothDevice);

	      boolean disconnect(Object object, BluetoothDevice bluetoothDevice);

	      int getConnectionState(Object object, BluetoothDevice bluetoothDevice);

	      List<BluetoothDevice> getDevicesMatchingConnectionStates(Object object,
	            int[] states);
	   }

	   /**
	    * Does nothing. Calls return false, null or -1, and obtain reports failure, so callers must
	    * accept these results.
	    */
	   static class BluetoothA2dpStubImpl implements BluetoothA2dpVersionImpl
	   {

	      @Override
	      public boolean obtain(Context ctx, BluetoothA2dpStubCallback callback)
	      {
	         return false;
	      }

	      @Override
	      public void shutdown(Object obj)
	      {

	      }

	      @Override
	      public boolean connect(Object obj, BluetoothDevice device)
	      {
	         return false;
	      }

	      @Override
	      public boolean disconnect(Object obj, BluetoothDevice device)
	      {
	         return false;
	      }

	      @Override
	      public List<BluetoothDevice> getDevicesMatchingConnectionStates(
	            Object obj, int[] states)
	      {
	         return null;
	      }

	      @Override
	      public String getStateChangedAction()
	      {
	         return null;
	      }

	      @Override
	      public int getConnectionState(Object obj, BluetoothDevice device)
	      {
	         // -1 matches none of the STATE_ constants, so toggle code treats it as not
	         // disconnected.
	         return -1;
	      }

	      @Override
	      public String getExtraState()
	      {
	         return null;
	      }

	      @Override
	      public String getExtraPreviousState()
	      {
	         return null;
	      }

	   }

	   /** Bluetooth A2DP profile is disconnected. */
	   public final static int STATE_DISCONNECTED = 0;
	   /** Bluetooth A2DP profile is now in the connecting state. */
	   public final static int STATE_CONNECTING = 1;
	   /** Bluetooth A2DP profile is now in the connected state. */
	   public final static int STATE_CONNECTED = 2;
	   /** Bluetooth A2DP profile is now in the disconnecting state */
	   public final static int STATE_DISCONNECTING = 3;
	   /** Playing */
	   public final static int STATE_PLAYING = 10;
	   /** Not playing */
	   public final static int STATE_NOT_PLAYING = 11;

	   public final static String ACTION_CONNECTION_STATE_CHANGED;

	   public final static String EXTRA_STATE;
	   public final static String EXTRA_PREVIOUS_STATE;

	   /**
	    * Set once in the static block and shared by all instances.
	    */
	   private static BluetoothA2dpVersionImpl IMPL;

	   /**
	    * The platform proxy, opaque here and only passed back into IMPL.
	    */
	   private final Object mProxy;

	   private BluetoothA2dpCompat(Object proxy)
	   {
	      mProxy = proxy;
	   }

	   /**
	    * The public constants are read from IMPL, so IMPL must be assigned before those three
	    * lines run.
	    */
	   static
	   {
	      // Which BluetoothA2dpVersionImpl to use for this platform
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	      {
	         IMPL = new BluetoothA2dpHoneycombImpl();
	      }
	      else
	      {
	    	  Log.e("BluetoothA2dpCompact", "dod not find suitable library for connection");
	      }

	      ACTION_CONNECTION_STATE_CHANGED = IMPL.getStateChangedAction();
	      EXTRA_STATE = IMPL.getExtraState();
	      EXTRA_PREVIOUS_STATE = IMPL.getExtraPreviousState();
	   }

	   public interface BluetoothA2dpCompatCallback
	   {

	      /**
	       * Called when the service is connected, this is where you should store
	       * the proxy for later use
	       * 
	       * @param proxy
	       *            - how to interact with the Bluetooth A2DP Compat Service
	       */
	      void onProxyConnected(BluetoothA2dpCompat proxy);

	      /**
	       * Called when the service is disconnected, this is where you should
	       * release your proxy to the Bluetooth A2DP Compat Service
	       */
	      void onProxyDisconnected();
	   }

	   /**
	    * Obtain a proxy for using the advanced functionality of A2DP.
	    * 
	    * @param context
	    *            - Android Context
	    * @param callback
	    *            - called when the service is connected or disconnected
	    * @return the result of the platform implementation's obtain call
	    * @throws IllegalArgumentException
	    *             if context or callback is null
	    */
	   public static boolean obtain(Context context,
	         final BluetoothA2dpCompatCallback callback)
	   {

	      if (context == null || callback == null)
	      {
	         throw new IllegalArgumentException();
	      }

	      // Adapts the raw-object callback into one that hands out a BluetoothA2dpCompat. A new
	      // wrapper is made on each connect.
	      return IMPL.obtain(context, new BluetoothA2dpStubCallback()
	      {
	         @Override
	         public void onProxyConnected(Object permanentProxy)
	         {
	            callback.onProxyConnected(new BluetoothA2dpCompat(permanentProxy));
	         }

	         @Override
	         public void onProxyDisconnected()
	         {
	            callback.onProxyDisconnected();
	         }
	      });
	   }

	   public boolean connect(BluetoothDevice device)
	   {
	      return IMPL.connect(mProxy, device);
	   }

	   public boolean disconnect(BluetoothDevice device)
	   {
	      return IMPL.disconnect(mProxy, device);
	   }

	   public int getConnectionState(BluetoothDevice device)
	   {
	      return IMPL.getConnectionState(mProxy, device);
	   }

	   public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states)
	   {
	      return IMPL.getDevicesMatchingConnectionStates(mProxy, states);
	   }

	   public void shutdown()
	   {
	      // After shutdown, this wrapper's proxy belongs to the platform again and should not be
	      // used.
	      IMPL.shutdown(mProxy);
	   }

	}

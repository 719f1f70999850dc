/*
 * Binds to the system Bluetooth service through the hidden IBluetooth interface and tells
 * Connector when the binding is up. State lives in static fields shared by every caller: the
 * binder, the bound flag and the Context used for broadcasting. bindIBluetooth stores the Context
 * and calls bindSystemService, which picks the one system-app service that answers the IBluetooth
 * action. When the system connects, mConnection keeps the binder and broadcasts INTERFACE_ACTION,
 * and Connector's receiver turns that broadcast into an A2DP connect.
 */
package com.rendato.connect2;

import android.bluetooth.IBluetooth;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

public class Bt_iadl {
	/**
	 * Binder proxy, set on connect and cleared on disconnect; Connector.connectA2DP reads it to
	 * decide whether to start the connect task.
	 */
	static IBluetooth iBluetooth=null;
	public static boolean mIsBound = false;
	private static String TAG = "Bt_iadl";
	static String address;
	static Context appContext;
	
	public static final String INTERFACE_ACTION = "com.rendato.connect2.Connector.INTERFACE";
	public static String NameFilter = "com.rendato.connect2.Connector.NAME";
	
	/**
	 * Written by Connector when a connect is confirmed; nothing in this class resets it.
	 */
	public static int A2DPstatus = 0;
	

	
	/**
	 * Binds only when exactly one service of any app answers the IBluetooth action, using an
	 * explicit component and BIND_AUTO_CREATE. With zero or several matches it only logs. It
	 * returns true whatever happened, and a failing bindService is only printed.
	 */
	static boolean doBind(Context appContext)
	{
		Log.e(TAG, "calling do bind");
		Intent intent = new Intent(IBluetooth.class.getName());
		Log.e(TAG, "getting intent do bind");
		List<ResolveInfo> list =appContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_ACTIVITIES); 
		Log.e(TAG, "getting intent do bind 1 "+list.size());
	
		if(list.isEmpty())
		{
			Log.e(TAG, "could not find any service");
			
		}
		else if(list.size() > 1)
		{
			Log.e(TAG, "multiple services found");
		}
		else if(list.size() == 1)
		{
			Log.e(TAG, "single services found");
			ResolveInfo resolveinfo = list.get(0);
			ServiceInfo serviceinfo = resolveinfo.serviceInfo;
			try {
				Intent explicitIntent = new Intent(intent);
				explicitIntent.setComponent(new ComponentName(serviceinfo.applicationInfo.packageName, serviceinfo.name));
				 appContext.bindService(explicitIntent, mConnection, Context.BIND_AUTO_CREATE);
				Log.e(TAG, "single bindService found");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			Log.e(TAG, "invalid services found");
		}
		return true;
	}

	/**
	 * On connect, this stores the binder and broadcasts INTERFACE_ACTION so that Connector's
	 * receiver starts the connection. sendIntent uses appContext, so bindIBluetooth must have
	 * set it before binding.
	 */
	public static ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG,"Proxy object connected");
			mIsBound = true;
			iBluetooth = IBluetooth.Stub.asInterface(service);
			Log.e(TAG,"Starting the intent");

			sendIntent();

		}
		
		
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "service is onServiceDisconnected");
			mIsBound = false;
			iBluetooth = null;
		}
	};

	
	/**
	 * Drops any existing binding first, then binds with flags 0, so this call does not create the
	 * service. It returns false when no system component resolves or when bindService refuses. An
	 * IllegalStateException from resolveSystemService is not caught here.
	 */
	public static boolean bindSystemService(Context appContext) {
		boolean rc =true;
		if(mIsBound)
		{
			unBind(appContext);
		}
		Intent intent = new Intent(IBluetooth.class.getName());
	    ComponentName comp = resolveSystemService(intent, appContext.getPackageManager(), 0);
    	intent.setComponent(comp);
    	if (comp == null || !appContext.bindService(intent, mConnection, 0))
    	{
    		Log.e(TAG, "Could not bind to Bluetooth A2DP Service with " + intent);
    		rc =false;
    	}
    	else
    	{
    		Log.e(TAG, "completed binding");
    	}
    	return rc;
	}

	/**
	 * Unbinds only while the flag is set. If unbindService throws, the exception is printed and
	 * the flag stays true.
	 */
	public static void doUnbindService(Context appContext) {
		if (mIsBound) {
			try {
                appContext.unbindService(mConnection);
                mIsBound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void bindIBluetooth(Context appContext) {
		Bt_iadl.appContext=appContext;
		bindSystemService(appContext);
	}
	
	/**
	 * Returns the single matching service that belongs to a system application, or null if there
	 * is none. Non-system matches are skipped, so [user app, system A] yields system A, while
	 * [system A, system B] throws IllegalStateException.
	 */
	public static ComponentName resolveSystemService(Intent serviceIntent, PackageManager pm, int search) {
		ComponentName comp = null;
		List<ResolveInfo> results = pm.queryIntentServices(serviceIntent,search);
		
		if (results != null) {
			for (int i = 0; i < results.size(); i++) {
				ResolveInfo resolveInfo = results.get(i);
				// only services of system applications
				if ((resolveInfo.serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					continue;
				}
				ComponentName componentName = new ComponentName(resolveInfo.serviceInfo.applicationInfo.packageName,
				resolveInfo.serviceInfo.name);
				if (comp != null) {
					throw new IllegalStateException("Multiple system services handle " + serviceIntent + ": " + comp + ", " + componentName);
				}
				comp = componentName;
			} 
		}
		return comp;
	}

	      /**
	       * Broadcasts a bare INTERFACE_ACTION intent. Connector registers its receiver for that
	       * action in onCreate and again in serviceInit.
	       */
	      private static void sendIntent() {
				Log.e(TAG, "Sending intent 1");
	        	Intent intent = new Intent();
	        	intent .setAction(INTERFACE_ACTION);
	        	appContext.sendBroadcast(intent);
				Log.e(TAG, "Sending intent 2");
	        	
	      
	}
	      
		/**
		 * Returns true in every case. mIsBound is reset here, so a later bind that fails does not
		 * leave it true.
		 */
		public static boolean unBind(Context appContext) 
		{
			Intent intent = new Intent(IBluetooth.class.getName());
			if (mConnection != null) 
			{
				appContext.unbindService(mConnection);
				mIsBound = false;
			}
			return true;
		}
}

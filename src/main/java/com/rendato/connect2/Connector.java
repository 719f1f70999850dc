/*
 * A started Android service that connects or disconnects a paired Bluetooth audio device over
 * A2DP. onStartCommand takes a device name and a connect/disconnect flag from the intent.
 * serviceInit then turns the adapter on if needed, finds the bonded device and asks Bt_iadl to
 * bind the system Bluetooth service. When that binding completes, Bt_iadl's broadcast reaches
 * receiver, which calls connectA2DP; that starts the ConnectBt task, which finds the device again
 * and drives the connect or disconnect through hidden interfaces via reflection. When the task
 * ends, done() unregisters the receiver, unbinds and stops the service.
 */
package com.rendato.connect2;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetooth;
import android.bluetooth.IBluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.rendato.arya.comm.utils.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class Connector extends Service {
	

	private static String TAG = "Connector";
	/**
	 * Bonded device chosen by serviceInit. It is never cleared, so a match from an earlier start
	 * carries over into later ones.
	 */
	private BluetoothDevice device = null;
	private  String deviceName;
	int w_id;
	private String dname;
	static final int ENABLE_BLUETOOTH = 1;
	/**
	 * Set once serviceInit has asked Bt_iadl to bind, so that done() knows to unbind.
	 */
	boolean serviceRegistered =false ;
	/**
	 * Set whenever the receiver is registered; done() reads it but does not clear it.
	 */
	boolean receiverRegistered =false;
	Context application;
	private String PREFS = "bluetoothlauncher";
	private String LOG_TAG = "A2DP_Connect";
	// Needed to check if need disconnect or connect  
	boolean operation = false; 



	@Override
	public void onCreate() 
	{
		// The application Context outlives this service. It is the Context handed to Bt_iadl for
		// binding and broadcasting, and to the profile proxy.
		application =  getApplication(); 
		recevierRegister();
		Log.e(TAG, "connector service registered");
	}
	
	/**
	 * Returning null makes this service startable only, not bindable.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Extras: "ID" holds the device name and defaults to "Mico-Black" when absent; "operation"
	 * picks connect (true, the default) or disconnect.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e(TAG, "starting connector service");
		// With no extras, done() runs but serviceInit still follows. It then uses whatever deviceName
		// an earlier start left, and returns START_NOT_STICKY if that is null.
		Bundle extras = intent.getExtras();

		Log.e(TAG, "starting bluetooth service");
		if(extras != null)
		{
	        	deviceName  = extras.getString("ID", "Mico-Black");
	        	operation = extras.getBoolean("operation",true);
		}
		else
		{
			Toast.makeText(application, "Oops", Toast.LENGTH_LONG).show();
			done();
		}
		return serviceInit(deviceName);

	}
	

	
	
	// Listen for the broadcast sent once the Bluetooth service is bound
	public void recevierRegister()
	{
		// Registers receiver for INTERFACE_ACTION. It is called from onCreate, and again from
		// serviceInit only while the flag is false.
		IntentFilter filter;
		filter = new IntentFilter(Bt_iadl.INTERFACE_ACTION);
		registerReceiver(receiver, filter);
		receiverRegistered =true;
	}
	
	
	// unregister active listener services
	private void done()
	{
		// The receiver and the binding are released before stopSelf. An exception from either
		// release skips stopSelf and is only printed.
		try 
		{
			if(receiverRegistered == true)
			{
				unregisterReceiver(receiver);
			}
			if(serviceRegistered == true)
			{
				Bt_iadl.doUnbindService(application);
			}
			stopSelf();
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error not registered receiver");
		}
	}
	
	/**
	 * True only when the adapter state is exactly STATE_ON, not while it is still turning on.
	 */
	private boolean isEnabled()
	{
		return BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON;
	}
	
	/**
	 * checkBluetoothAddress accepts only the upper-case colon form such as "00:11:22:AA:BB:CC", so
	 * a null device and a malformed address both fail.
	 */
	private boolean isValidDevice(BluetoothDevice curDevice) {
		return (curDevice != null && BluetoothAdapter.checkBluetoothAddress(curDevice
				.getAddress()));
	}
	
	/**
	 * Returns the start mode for onStartCommand. It is START_NOT_STICKY when the name is null or
	 * binding has been requested. It is START_REDELIVER_INTENT when the adapter is still off or no
	 * bonded device matched, so a restarted process receives the same intent again.
	 */
	public int serviceInit(String devicestring)
	{
		deviceName = devicestring;
		if(deviceName == null )
		{
			android.util.Log.e(TAG ,"invalid device"+deviceName);
			done();
			return Service.START_NOT_STICKY;
		}
		// Check if bluetooth is enabled
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
		android.util.Log.e(TAG ,"check BluetoothAdapter");
		if (bluetoothAdapter.isEnabled() == false)
		{
			android.util.Log.e("ZZ" ,"enabling bluetooth");
			// enable() only starts turning the adapter on, so the isEnabled check right after it
			// can still be false and take the redeliver branch.
			bluetoothAdapter.enable();
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == true)
		{
			android.util.Log.e(TAG ,"getting devices "+deviceName);
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// Takes characters 5 to 8 of the name as an address fragment: "miko-1A2B" gives
			// "1A:2B". The name needs at least nine characters; a shorter one throws
			// StringIndexOutOfBoundsException, which this method does not catch.
			String macFragment = deviceName.substring(5,7)+":"+deviceName.substring(7,9);
			Log.e("Device", "Address"+deviceName+"  status=");
			// The first bonded device wins if it is named "miko" (any case) and its address
			// contains the fragment, or if its name equals the requested name, ignoring case.
			for(BluetoothDevice device_ : pairedDevices)
			{
				Log.e(TAG, "AAAAAAAA "+device_.getName() + "--------------"	+ device_.getAddress()+"-------------"+macFragment);
				if("miko".equalsIgnoreCase(device_.getName()) && (device_.getAddress().contains(macFragment)))
				{
					this.device = device_ ;
					break;
				}
				if(deviceName.equalsIgnoreCase(device_.getName()))
				{
					this.device =device_ ;
					break;
				}
			}
			if (device == null) {
				return Service.START_REDELIVER_INTENT;
			}
			android.util.Log.e(TAG ,"starting with a2dp");
			// Binding is asynchronous; the connect itself starts later from receiver, once Bt_iadl
			// broadcasts.
			Bt_iadl.bindIBluetooth(application);
			serviceRegistered = true;
			if(receiverRegistered == false)
			{
				recevierRegister();
			}
		} 
		else
		{
			android.util.Log.e(TAG ,"bluetooth adapter is disabled");
			return Service.START_REDELIVER_INTENT;
		}
		return Service.START_NOT_STICKY;
	}
	

	// Receives the broadcast sent by Bt_iadl after the Bluetooth service is bound
		private final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			
			public void onReceive(Context context, Intent intent)
			{
				Log.e(TAG, "receiving connection request");
				connectA2DP();
			}
		};
		// Starts the connection once the Bluetooth service is bound
		public void connectA2DP() {
					IBluetooth iBluetooth = Bt_iadl.iBluetooth;
					// This check only logs. The connect below depends on the binder alone.
					if (iBluetooth != null && isEnabled() && isValidDevice(device) ) {
						Log.e(TAG,"devices is a valid device");
					}
					Log.e(TAG,"received data");
					try 
					{
						if (iBluetooth != null) 
						{
							Log.e(TAG,"connectin to device" +deviceName);
							Log.e(TAG, "connectBluetoothA2dp");
							connectBluetoothA2dp(deviceName);
						}
						else
						{
							Log.e(TAG,"disconnectin to device" +deviceName);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
			}
		
		/**
		 * Runs the device search and the connect call off the main thread.
		 */
		private class ConnectBt extends AsyncTask<String, Void, Boolean> {

				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				@Override
				protected Boolean doInBackground(String... params) {
					boolean Stcond = false;
					android.util.Log.e(TAG,"starting the device");
					// Same fragment rule as serviceInit, applied to the name passed to execute;
					// names shorter than nine characters throw here too.
					String mac = params[0].substring(5,7)+":"+params[0].substring(7,9);
					Log.e("Device", "In Connect");
                	String btanfilt = ""+params[0].substring(5,9);
                	Log.e("Device", "Address"+mac+"  status="+Stcond);
               		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
               		if(bluetooth != null &&	bluetooth.isEnabled())
               		{
               			BluetoothDevice matched_device = null;
						Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							// Same matching as serviceInit, and the first match wins. With no
							// match the task returns false, which still leads to done() in
							// onPostExecute.
							for(BluetoothDevice device : bondedDevices)


                			{
                    				
									if("miko".equalsIgnoreCase(device.getName()) && (device.getAddress().contains(mac)))
									{
											matched_device = device ;
											break;
									}
									else if(params[0].equalsIgnoreCase(device.getName()))
									{
										Log.e("Device", "In Old");
										matched_device = device ;
										break;
									}
                    				android.util.Log.e(TAG,"finding devices "+device.getName()+":"+params[0]);
                			}
	                    	android.util.Log.e(TAG,"found the device");
	                    	if(matched_device ==null)
	                    	{
	                    		return false;
	                    	}
	                    	android.util.Log.e(TAG,"connecting the device");
	                    	// Returns true once the connect has been started, not when it
	                    	// succeeds; the profile-proxy path finishes later on its listener.
	                    	connectUsingBluetoothA2dp(application, matched_device);
	                    	return true;

               		}				
               	    else
               	    {
               	    	android.util.Log.e(TAG,"Bluetooth "+bluetooth+":"+!bluetooth.isEnabled());
               	    	return false;
               	    }
				}
				
				/**
				 * Reads the Bluetooth binder from ServiceManager by reflection. A null binder
				 * selects the public profile-proxy path. A non-null binder is cast to
				 * IBluetoothA2dp and connected directly, and that branch does not read the
				 * operation flag.
				 */
				public void connectUsingBluetoothA2dp(Context context, BluetoothDevice deviceToConnect) {
					try {
		                Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", new Class[]{ String.class });
		                IBinder bluetoothBinder = (IBinder)getService.invoke(null, new Object[]{ Context.BLUETOOTH_SERVICE });
		                Method asInterface = Class.forName("android.bluetooth.IBluetooth$Stub").getDeclaredMethod("asInterface", new Class[]{ IBinder.class });
		                asInterface.setAccessible(true);
		                IBluetooth interfaceToBluetooth = (IBluetooth)asInterface.invoke(null, new Object[]{ bluetoothBinder });
		                if(bluetoothBinder == null)
		                {
		                	Log.e(TAG,"for devices above 4.2");
		                	// getProfileProxy delivers the proxy later on the listener, so this
		                	// method returns before connect or disconnect is attempted.
		                	BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
								
								@Override
								public void onServiceDisconnected(int arg0) {
									Log.e(TAG,"onServiceDisconnected bluetooth device");
									
								}
								
								@Override
								public void onServiceConnected(int profile, BluetoothProfile proxy) {
									Log.e(TAG,"connecting to bluetooth device "+profile+":"+BluetoothProfile.A2DP);
									int id=0;
									if(profile == BluetoothProfile.A2DP)
									{
										BluetoothA2dp a2dp = (BluetoothA2dp)proxy;
										// Below code for failure detection
										try {
											if(operation == true)
											{
												Log.e(TAG,"calling connect method of bluetooth devuce class");
												// connect and disconnect are looked up by name at
												// run time. A platform without them throws
												// NoSuchMethodException, which the catch below
												// prints.
												a2dp.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dp,deviceToConnect);
												List<BluetoothDevice> devices = a2dp.getConnectedDevices();
												Log.e(TAG,"connection state is "+a2dp.getConnectionState(deviceToConnect)+":"+BluetoothProfile.STATE_CONNECTED);
												// The loop runs once per connected device, so with
												// none connected the status stays as it was.
												// Otherwise it is set to STATE_CONNECTED when the
												// target device reports that state.
												for(id=0;id<devices.size();id++)
												{
													Log.e(TAG,"connected devices are "+id);
													if(a2dp.getConnectionState(deviceToConnect) == BluetoothProfile.STATE_CONNECTED)
													{
														Bt_iadl.A2DPstatus = BluetoothProfile.STATE_CONNECTED;
													}
												}
											}
											else
											{
												Log.e(TAG,"calling disconnect method of bluetooth devuce class");
												a2dp.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(a2dp,deviceToConnect);
												List<BluetoothDevice> devices = a2dp.getConnectedDevices();
												Log.e(TAG,"connection state is "+a2dp.getConnectionState(deviceToConnect)+":"+BluetoothProfile.STATE_CONNECTED);
												if(a2dp.getConnectionState(deviceToConnect) == BluetoothProfile.STATE_DISCONNECTED)
												{
													Bt_iadl.A2DPstatus = BluetoothProfile.STATE_CONNECTED;
												}
											}
											
											
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
										finally
										{
											// The proxy is closed after either branch, also when
											// the reflective call throws.
											BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dp);
										}
									}
									else
									{
										Log.e(TAG,"no a2dp profile ");
									}
								}
							}, BluetoothProfile.A2DP);
		                	 
		                }
		                else
		                {
		                	Log.e(TAG,"for devices below 4.2");

		                	Method a2dpAsInterface = Class.forName("android.bluetooth.IBluetoothA2dp$Stub").getDeclaredMethod("asInterface", new Class[]{ IBinder.class });
		                	a2dpAsInterface.setAccessible(true);
		                	IBluetoothA2dp iBluetoothA2dp = (IBluetoothA2dp)a2dpAsInterface.invoke(null, new Object[]{ bluetoothBinder });
		                	iBluetoothA2dp.connect(deviceToConnect, getAttributionSource());
		                	done();
		                	
		                }
				}
	              catch(Exception e)
	              {
	            	  e.printStackTrace();
	              }

	    }    
				
			@Override
			protected void onPostExecute(Boolean result) 
			{   
				super.onPostExecute(result);
				done();
			}

			@Override
			protected void onPreExecute() { }
	    }
		
		/**
		 * Starts a new ConnectBt task on each call, because an AsyncTask instance can execute only
		 * once.
		 */
		public void connectBluetoothA2dp(String name) {
			Log.e(TAG,"before calling async task");
			new ConnectBt().execute(name);
			Log.e(TAG,"after calling async task");
			 
		}
	

}

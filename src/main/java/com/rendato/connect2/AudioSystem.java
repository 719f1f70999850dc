/*
 * Wraps the hidden platform class android.media.AudioSystem and calls its static audio-routing and
 * volume methods through ReflectionUtil instead of linking against them. getAudioSystem resolves
 * the class once and caches it in an instance field. Every other method goes through it, looks up
 * the target method by name and exact parameter types, and invokes it. Each wrapper catches any
 * exception from the lookup, the invocation or the cast of the result, logs it, and returns a
 * default (0, false or nothing), so a caller cannot tell a failed call from a real zero. onDestroy
 * drops the cache so that the next call resolves the class again.
 */
package com.rendato.connect2;

import com.rendato.arya.comm.utils.Log;

import java.lang.reflect.Method;

public class AudioSystem
{
	private static final String TAG = ReflectionUtil.class.getSimpleName();
	
	/**
	 * Fixed stream numbers for the stream arguments below. They are plain constants here and are
	 * not read from the platform class the way getConstantIntValue reads a field.
	 */
	public static final int STREAM_SYSTEM = 1;
	public static final int STREAM_RING = 2;
	public static final int STREAM_MUSIC = 3;
	public static final int STREAM_ALARM = 4;
	public static final int STREAM_NOTIFICATION = 5;
	public static final int STREAM_BLUETOOTH_SCO = 6;
	public static final int STREAM_SYSTEM_ENFORCED = 7;
	public static final int STREAM_DTMF = 8;
	public static final int STREAM_TTS = 9;
	
	/**
	 * Cached result of the class lookup. It is null until the first successful lookup and becomes
	 * null again after onDestroy.
	 */
	private Class<?> _audioSystem = null;
	/**
	 * Looks the class up only while the cache is null, so a failed lookup is retried on the next
	 * call rather than remembered. The failure is logged and null is returned.
	 */
	public Class<?> getAudioSystem() 
	{
		try {
			if (_audioSystem == null) {
				_audioSystem = ReflectionUtil.getClass("android.media.AudioSystem");
			}
		} catch (Exception e) {
			Log.e(TAG, "getAudioSystem failed: " + e.toString());
		}
		return _audioSystem;
	}

	/**
	 * Reads the static int field named by constant from the platform class. It returns 0 when the
	 * field is missing or the lookup throws. A null result also ends at 0, because unboxing null
	 * in the cast throws NullPointerException and the catch absorbs it.
	 */
	public int getConstantIntValue(String constant)
	{
		int value = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			value = (Integer)ReflectionUtil.getDeclaredField(audioSystem, constant, 0, Integer.TYPE);
		} catch (Exception e) {
			Log.e(TAG, "getConstantValue failed: " + e.toString());
		}

		return value;
	}
	
	/**
	 * Queries the connection state of one device by its number and address. The exact (int,
	 * String) signature must exist on the platform class; otherwise the lookup fails and 0 is
	 * returned.
	 */
	public int getDeviceConnectionState(int device, String deviceAddress)
	{
		int deviceState = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "getDeviceConnectionState", new Class[]{int.class, String.class});
			deviceState = (Integer)ReflectionUtil.invoke(audioSystem, 0, method, device, deviceAddress);
		} catch (Exception e) {
			Log.e(TAG, "getDeviceConnectionState failed: " + e.toString());
		}
		
		return deviceState;
	}

	public int getForceUse(int forceUse)
	{
		int useType = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "getForceUse", new Class[]{int.class});
			useType = (Integer)ReflectionUtil.invoke(audioSystem, 0, method, forceUse);
		} catch (Exception e) {
			Log.e(TAG, "getForceUse failed: " + e.toString());
		}
		return useType;
	}

	/**
	 * Returns false both when the platform reports unmuted and when the reflective call fails,
	 * because the default survives any exception.
	 */
	public boolean getMasterMute()
	{
		boolean isMasterMuted = false;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "getMasterMute", new Class[]{});
			isMasterMuted = (Boolean)ReflectionUtil.invoke(audioSystem, 0, method);
		} catch (Exception e) {
			Log.e(TAG, "getMasterMute failed: " + e.toString());
		}
		return isMasterMuted;
	}
	
	/**
	 * This one-argument overload resolves getStreamVolumeIndex(int) and the overload below
	 * resolves the (int, int) variant, so each works only where that exact signature exists.
	 */
	public int getStreamVolumeIndex(int stream)
	{
		int index = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "getStreamVolumeIndex", new Class[]{int.class});
			index = (Integer)ReflectionUtil.invoke(audioSystem, 0, method, stream);
		} catch (Exception e) {
			Log.e(TAG, "getStreamVolumeIndex failed: " + e.toString());
		}
		return index;
	}

	public int getStreamVolumeIndex(int stream, int device)
	{
		int volume = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "getStreamVolumeIndex", new Class[]{int.class, int.class});
			volume = (Integer)ReflectionUtil.invoke(audioSystem, 0, method, stream, device);
		} catch (Exception e) {
			Log.e(TAG, "getStreamVolumeIndex failed: " + e.toString());
		}
		
		return volume;
	}

	/**
	 * Passes the stream's minimum and maximum index to the platform. A failure is only logged, so
	 * the caller gets no sign that the range was not set.
	 */
	public void initStreamVolume(int stream, int minIndex, int maxIndex)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "initStreamVolume", new Class[]{int.class, int.class, int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, stream, minIndex, maxIndex);
		} catch (Exception e) {
			Log.e(TAG, "initStreamVolume failed: " + e.toString());
		}
	}
	
	/**
	 * Clears the cached class; later calls still work because getAudioSystem looks the class up
	 * again.
	 */
	public void onDestroy() { _audioSystem = null; }
	
	/**
	 * The two setDeviceConnectionState overloads differ only in the extra deviceName argument, and
	 * each resolves its own signature.
	 */
	public void setDeviceConnectionState(int device, int state, String deviceAddress)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setDeviceConnectionState", new Class[]{int.class, int.class, String.class});
			ReflectionUtil.invoke(audioSystem, null, method, device, state, deviceAddress);
		} catch (Exception e) {
			Log.e(TAG, "setDeviceConnectionState failed: " + e.toString());
		}		
	}
	
	public void setDeviceConnectionState(int device, int state, String deviceAddress, String deviceName)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setDeviceConnectionState", new Class[]{int.class, int.class, String.class, String.class});
			ReflectionUtil.invoke(audioSystem, null, method, device, state, deviceAddress, deviceName);
		} catch (Exception e) {
			Log.e(TAG, "setDeviceConnectionState failed: " + e.toString());
		}		
	}

	public void setForceUse(int forceUse, int config)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setForceUse", new Class[]{int.class, int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, forceUse, config);
		} catch (Exception e) {
			Log.e(TAG, "********** setForceUse failed: " + e.toString());
		}		
	}

	/**
	 * Returns the Integer the platform call yields, or 0 when the lookup, the call or the cast
	 * fails.
	 */
	public int setMasterMute(boolean mute)
	{
		int result = 0;
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setMasterMute", new Class[]{boolean.class});
			result = (Integer)ReflectionUtil.invoke(audioSystem, 0, method, mute);
		} catch (Exception e) {
			Log.e(TAG, "setMasterMute failed: " + e.toString());
		}
		return result;
	}

	public void setPhoneState(int state)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setPhoneState", new Class[]{int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, state);
		} catch (Exception e) {
			Log.e(TAG, "setPhoneState failed: " + e.toString());
		}		
	}
	
	public void setRingerMode(int ringerMode, int flags)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setRingerMode", new Class[]{int.class, int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, ringerMode, flags);
		} catch (Exception e) {
			Log.e(TAG, "setRingerMode failed: " + e.toString());
		}		
	}

	/**
	 * Same overload rule as getStreamVolumeIndex: the two-argument form and the device-specific
	 * three-argument form are looked up separately.
	 */
	public void setStreamVolumeIndex(int stream, int index)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setStreamVolumeIndex", new Class[]{int.class, int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, stream, index);
		} catch (Exception e) {
			Log.e(TAG, "setStreamVolumeIndex failed: " + e.toString());
		}		
	}
	
	public void setStreamVolumeIndex(int stream, int index, int device)
	{
		try {
			Class<?> audioSystem = getAudioSystem();
			Method method = ReflectionUtil.getMethod(audioSystem, "setStreamVolumeIndex", new Class[]{int.class, int.class, int.class});
			ReflectionUtil.invoke(audioSystem, 0, method, stream, index, device);
		} catch (Exception e) {
			Log.e(TAG, "setStreamVolumeIndex failed: " + e.toString());
		}		
	}
}

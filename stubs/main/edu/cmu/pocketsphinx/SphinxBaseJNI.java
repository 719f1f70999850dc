// Stand-in for pocketsphinx's native layer (libpocketsphinx_jni, sphinxbase side): the engine's objects
// live in a table of handles here; a configuration is the map of the settings it is given.
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class SphinxBaseJNI {
	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long next = 1;

	static synchronized long keep(Object object) {
		handles.put(next, object);
		return next++;
	}

	static synchronized Object get(long handle) {
		return handles.get(handle);
	}

	static synchronized void drop(long handle) {
		handles.remove(handle);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> config(long handle) {
		return (Map<String, Object>) get(handle);
	}

	public static double Config_getFloat(long handle, Config config, String key) {
		Object value = config(handle).get(key);
		return value instanceof Double ? (Double) value : 0;
	}

	public static void Config_setFloat(long handle, Config config, String key, double value) {
		config(handle).put(key, value);
	}

	public static void Config_setString(long handle, Config config, String key, String value) {
		config(handle).put(key, value);
	}

	public static void delete_Config(long handle) {
		drop(handle);
	}
}

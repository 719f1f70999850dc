// Stand-in for pocketsphinx's native layer (libpocketsphinx_jni, decoder side): a plain engine that keeps
// the handles, settings and searches it is given. It tells speech from silence by the loudness of the
// samples it is fed; it has no acoustic model, so it recognises no words (no hypothesis).
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class PocketSphinxJNI {
	static final int SPEECH_LEVEL = 1024;

	static class Engine {
		Map<String, Object> config;
		final Map<String, String> keyphrases = new HashMap<String, String>();
		String search;
		boolean inUtt, inSpeech;
	}

	static Engine engine(long handle) {
		return (Engine) SphinxBaseJNI.get(handle);
	}

	public static long Decoder_defaultConfig() {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("-samprate", 16000.0);
		return SphinxBaseJNI.keep(config);
	}

	public static long new_Decoder__SWIG_0() {
		return new_Decoder__SWIG_1(Decoder_defaultConfig(), null);
	}

	public static long new_Decoder__SWIG_1(long config, Config wrapper) {
		Engine e = new Engine();
		e.config = SphinxBaseJNI.config(config);
		return SphinxBaseJNI.keep(e);
	}

	public static long Decoder_getConfig(long handle, Decoder decoder) {
		return SphinxBaseJNI.keep(engine(handle).config);
	}

	public static void delete_Decoder(long handle) {
		SphinxBaseJNI.drop(handle);
	}

	public static void Decoder_setKeyphrase(long handle, Decoder decoder, String name, String phrase) {
		engine(handle).keyphrases.put(name, phrase);
	}

	public static void Decoder_setSearch(long handle, Decoder decoder, String name) {
		engine(handle).search = name;
	}

	public static void Decoder_startUtt(long handle, Decoder decoder) {
		Engine e = engine(handle);
		e.inUtt = true;
		e.inSpeech = false;
	}

	public static void Decoder_endUtt(long handle, Decoder decoder) {
		Engine e = engine(handle);
		e.inUtt = false;
		e.inSpeech = false;
	}

	public static int Decoder_processRaw(long handle, Decoder decoder, short[] data, long count,
			boolean noSearch, boolean fullUtt) {
		Engine e = engine(handle);
		if (!e.inUtt) {
			return -1;
		}
		long sum = 0;
		for (int i = 0; i < count; i++) {
			sum += Math.abs(data[i]);
		}
		e.inSpeech = count > 0 && sum / count >= SPEECH_LEVEL;
		return (int) count;
	}

	public static boolean Decoder_getInSpeech(long handle, Decoder decoder) {
		return engine(handle).inSpeech;
	}

	public static long Decoder_hyp(long handle, Decoder decoder) {
		return 0;
	}

	public static String Hypothesis_hypstr_get(long handle, Hypothesis hypothesis) {
		return (String) SphinxBaseJNI.get(handle);
	}

	public static int Hypothesis_bestScore_get(long handle, Hypothesis hypothesis) {
		return 0;
	}

	public static int Hypothesis_prob_get(long handle, Hypothesis hypothesis) {
		return 0;
	}

	public static void delete_Hypothesis(long handle) {
		SphinxBaseJNI.drop(handle);
	}
}

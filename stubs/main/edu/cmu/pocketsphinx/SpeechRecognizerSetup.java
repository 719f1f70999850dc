// Stand-in for pocketsphinx-android's recognizer setup (edu.cmu.pocketsphinx.SpeechRecognizerSetup), with
// the members its caller recognizer.KeywordSpotter uses: it fills a Config and builds the SpeechRecognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
	private final Config config;

	private SpeechRecognizerSetup(Config config) {
		this.config = config;
	}

	public static SpeechRecognizerSetup defaultSetup() {
		return new SpeechRecognizerSetup(Decoder.defaultConfig());
	}

	public SpeechRecognizerSetup setAcousticModel(File model) {
		return setString("-hmm", model.getPath());
	}

	public SpeechRecognizerSetup setString(String key, String value) {
		config.setString(key, value);
		return this;
	}

	public SpeechRecognizerSetup setDictionary(File dictionary) {
		return setString("-dict", dictionary.getPath());
	}

	public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
		config.setFloat("-kws_threshold", threshold);
		return this;
	}

	public SpeechRecognizer getRecognizer() throws IOException {
		return new SpeechRecognizer(config);
	}
}

// Stand-in for pocketsphinx-android's recognizer setup (shipped obfuscated as edu.cmu.pocketsphinx.g),
// rewritten from its caller recognizer.KeywordSpotter: it fills a Config and builds the recognizer f.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class g {
	private final Config config;

	private g(Config config) {
		this.config = config;
	}

	public static g a() {
		return new g(Decoder.defaultConfig());
	}

	// acoustic model folder
	public g a(File model) {
		return a("-hmm", model.getPath());
	}

	public g a(String key, String value) {
		config.setString(key, value);
		return this;
	}

	// pronunciation dictionary
	public g b(File dictionary) {
		return a("-dict", dictionary.getPath());
	}

	// keyword spotting threshold
	public g a(float threshold) {
		config.setFloat("-kws_threshold", threshold);
		return this;
	}

	public f b() throws IOException {
		return new f(config);
	}
}

// Stand-in for pocketsphinx-android's recognition listener (edu.cmu.pocketsphinx.RecognitionListener),
// which recognizer.KeywordSpotter implements.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
	void onBeginningOfSpeech();

	void onEndOfSpeech();

	void onPartialResult(Hypothesis hypothesis);

	// final hypothesis, when a search stops
	void onResult(Hypothesis hypothesis);

	void onError(Exception error);

	// no speech within the search's timeout
	void onTimeout();
}

// Stand-in for pocketsphinx-android's recognition listener (shipped obfuscated as edu.cmu.pocketsphinx.e),
// rewritten from its caller recognizer.KeywordSpotter.
package edu.cmu.pocketsphinx;

public interface e {
	// speech begins
	void a();

	// speech ends
	void b();

	// partial hypothesis
	void a(Hypothesis hypothesis);

	// final hypothesis, when a search stops
	void b(Hypothesis hypothesis);

	void a(Exception error);

	// no speech within the search's timeout
	void c();
}

/*
 * Receives engine results: init outcome, speech start, spoken word position and length, and speech
 * end.
 */
package com.lansalix.synthesis;

import android.support.annotation.Keep;

@Keep
public interface SpeechSynthesisCallback {
	public void initComplete(boolean success);
	public void speechStarted();
	public void partialSpeech(int index,int len);
	
	public void speechEnd();
}

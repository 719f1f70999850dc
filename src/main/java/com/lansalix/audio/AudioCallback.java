package com.lansalix.audio;

import android.support.annotation.Keep;

@Keep
public interface AudioCallback {
	/**
	 * Called when a clip started by AudioPlayer has played to its end.
	 */
	public void audioEnd();
}

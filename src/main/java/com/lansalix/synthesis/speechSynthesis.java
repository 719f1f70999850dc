/*
 * Defines a speech engine lifecycle in which most public verbs, such as start, stop, complete,
 * error and init, call an abstract do-method, but only while enable is true. Subclasses implement
 * the do-methods and stateChange, which maps string codes back onto these verbs. They report
 * progress through the shared callback. The base speak returns 0 without speaking.
 */
package com.lansalix.synthesis;

import android.app.Activity;
import android.support.annotation.Keep;

@Keep
public abstract class speechSynthesis {
	public static String TAG = "speechSynthesis";

	public void initSpeechSynthesis() {
		if (enable == true) {

			init();
		}
	}

	/**
	 * Must be assigned before init, since implementations report init results, speech start, word
	 * progress and end through it.
	 */
	public SpeechSynthesisCallback callback;

	public void start() {
		if (enable == true) {
			doStart();
		}
	}

	public void stop() {
		if (enable == true) {
			doStop();
		}
	}

	public void complete() {
		if (enable == true) {
			doComplete();
		}
	}

	public void pause() {
		if (enable == true) {
			doStop();
		}
	}

	public void resume() {
		if (enable == true) {

			doResume();
		}
	}

	public void error() {
		if (enable == true) {
			doError();
		}

	}

	/**
	 * Waiting dispatches to doWait.
	 */
	public void waiting() {
		if (enable == true) {

			doWait();
		}
	}

	public void shutdown() {
		if (enable == true) {

			doShutdown();
		}
	}

	public void init() {

		if (enable == true) {

			doInit();
		}
	}

	public void idle() {
		if (enable == true) {
		}

	}

	public void process() {
		if (enable == true) {

			doProcess();
		}
	}

	public int speak(String text) {
		return 0;
	}

	/**
	 * Defaults to false, so every dispatcher above does nothing until a caller sets it to true.
	 */
	public boolean enable = false;

	public abstract int doStart();

	public abstract int doStop();

	public abstract int doComplete();

	public abstract int doError();

	public abstract int doWait();

	public abstract int doResume();

	public abstract int doPause();

	public abstract int doProcess();

	public abstract int doShutdown();

	public abstract int doInit();

	public abstract void setText(String text);

	public abstract String getText();

	public abstract void setDtext(String Dtext);
	public abstract String getDtext();
	public void setParams(Activity act, String params) {

	}

	/**
	 * Implementations map a string code onto one of the verbs above.
	 */
	public abstract void stateChange(String code);
}

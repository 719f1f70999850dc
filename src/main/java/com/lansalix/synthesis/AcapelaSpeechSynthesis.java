/*
 * Drives the acattsandroid engine through the speechSynthesis lifecycle. setParams reads the
 * settings, init creates the engine and loads the first voice, and speak splits its input and
 * starts speaking. The engine reports back through ttsevents, which passes speech start and word
 * positions to the callback and raises a "complete" state change on the end event. After the last
 * word, a watchdog thread raises the same completion; complete_flag, checked under the object
 * lock, lets only the first of the two through. Every state change runs on its own new thread, and
 * doComplete joins the watchdog before going idle and calling speechEnd.
 */
package com.lansalix.synthesis;

import android.app.Activity;
import android.os.Environment;
import android.support.annotation.Keep;

import com.acapelagroup.android.tts.acattsandroid;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;

import java.text.SimpleDateFormat;
import java.util.Date;

@Keep
public class AcapelaSpeechSynthesis extends speechSynthesis implements acattsandroid.iTTSEventsCallback {
	public static int ERROR_NO_VOICE_LOADED = -2;
	public static int ERROR_OPENING_AUDIO_FILE = -3;
	public static int ERROR_BUFFER_SPEAK = -4;
	public static int ERROR_CALLBACK_NOT_FOUND = -5;

	public static int ERROR_BABILE_NUMALLOC = -6;
	public static int ERROR_BABILE_INITLANGDBAEX = -7;
	public static int ERROR_BABILE_ALLOC = -8; // Error while allocating
															// memory
	public static int ERROR_BABILE_MALLOC = -9; // Error while allocating
															// memory
	public static int ERROR_BABILE_INIT = -10; // Error while initializing
															// BabileCore.

	public static int ERROR_BABILE_SETSETTINGS = -11; // A setting could not be
																// set.

	public static int ERROR_BABILE_LICENSE = -12;

	/**
	 * Engine statuses are compared against NO_ERROR; NOT_INITIALIZED is what the wrappers below
	 * return when init_flag is false.
	 */
	public static int NO_ERROR = 0;
	public static int NOT_INITIALIZED = 1; // underlying speech engine
														// is not initialized

	@Keep
	public String dtext;

	/**
	 * text is what doStart speaks; dtext is stored by speak and setDtext and returned by getDtext,
	 * but nothing else in this class reads it.
	 */
	@Keep
	public String text;
	/**
	 * Set by setParams from the speech mode (0 gives true, 1 gives false); while false, shape,
	 * speed and volume settings are never written to the engine.
	 */
	boolean voice_shape_flag = true;

	public acattsandroid TTS = null;
	/**
	 * True only after initSynthesis succeeds; gates isSpeaking, getVoices, the
	 * pause/resume/stop/load wrappers and all event handling.
	 */
	boolean init_flag = false;
	/**
	 * Holds the exact string given to the engine so word events can be bounds-checked and sliced
	 * against it.
	 */
	public String texttospeak = "";
	public int ERROR_CODE = 0;

	public boolean isSpeaking() {
		boolean sp = false;
		if (init_flag) {
			sp = TTS.isSpeaking();
		}
		return sp;
	}

	boolean shutdown_flag = false;
	static {
		// Loads the native library when the class is initialized, before any instance can create
		// the engine.
		System.loadLibrary("acattsandroid");
	}

	public String[] getVoices() {
		if (init_flag) {
			return voicesList;
		}
		return null;
	}

	public static String TAG = "com.lansalix.synthesis.AcapelaSpeechSynthesis";
	String[] voicesList;
	Activity act;
	String params;
	int speedValue;
	int shapeValue;
	int volumeRatioValue;
	/**
	 * Set to end the watchdog's wait early; the watchdog still runs its completion check
	 * afterwards.
	 */
	public boolean exit_flag = false;
	// Fires the completion event if no end-of-speech event arrives within about five seconds
	Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			int ticks = 0;
			while (!exit_flag) {
				try {
					Log.d(TAG, "Event started sleeping");
					if (!exit_flag) {
						ticks++;
						Thread.sleep(100);
						// ticks counts 100 ms sleeps, so the loop breaks on tick 51 (5100 > 5000),
						// about 5.1 s after the watchdog starts.
						if (ticks * 100 > 5000) {
							break;
						}
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			exit_flag = false;
			// The check and set are one step with the end event's, so completion fires once.
			synchronized (AcapelaSpeechSynthesis.this) {
				if (!complete_flag) {
					complete_flag = true;
					stateChange("complete");
					Log.d(TAG, "Event end speech 1111");
				}
			}
		}
	};

	/**
	 * The current watchdog; replaced on each final-word event and cleared by doComplete after
	 * joining it.
	 */
	Thread watchdogThread = null;

	mikoProperties p = null;

	public AcapelaSpeechSynthesis() {
		initContext();
	}

	int startx = 0, endx = 0;
	/**
	 * Guards the completion per utterance: cleared by the start event, set by the end event, the
	 * watchdog or doStop.
	 */
	boolean complete_flag = false;

	/**
	 * Ignored until init succeeds and after shutdown. Event 6 clears complete_flag and reports
	 * start, event 7 raises completion once under the lock, and event 2 reports a word range.
	 */
	@Override
	public void ttsevents(long evt, long pos, long length, long id1, long id2) {

		if (init_flag) {
			if (!shutdown_flag) {
				if (evt == 6) {
					Log.d(TAG, "Event is " + evt + ":" + pos + ":"
							+ length);

					complete_flag = false;
					callback.speechStarted();
					Log.e(TAG, "started speech");
				} else if (evt == 7) {
					Log.d(TAG, "Event is " + evt + ":" + complete_flag);
					synchronized (this) {
						if (!complete_flag) {
							Log.d(TAG, "Event is " + evt + ":" + pos + ":"
									+ length);
							complete_flag = true;
							stateChange("complete");
							Log.d(TAG, "end speech");
						}
					}
				} else if (evt == 2) {
					Log.d(TAG, "Event is " + evt + ":" + pos + ":"
							+ length + ":" + texttospeak.length());

					// Example: texttospeak "hi there" (8 chars), pos 3, length 5 gives 8 <= 8, so
					// "there" is reported; 8 also reaches the end, so a fresh watchdog starts.
					// Ranges past the end are dropped.
					if ((int) (pos + length) <= texttospeak.length()) {
						if (length > 0) {
							String word = texttospeak.substring((int) pos,
									(int) (pos + length));
							Log.d(TAG, "Word  : " + word);
							callback.partialSpeech((int) pos, (int) length);
							if ((int) (pos + length) >= texttospeak
									.length()) {
								// Stops and joins any earlier watchdog so two from this path never
								// overlap; the joined one still makes its own completion check.
								if (watchdogThread != null) {
									exit_flag = true;
									try {
										watchdogThread.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// cleared here, not in the watchdog, so a stop set before it runs is kept
								exit_flag = false;
								watchdogThread = new Thread(watchdog);
								watchdogThread.start();
							}
						}
					}
				}
			}
		}
	}

	public void resetOriginalVoiceSettings() {
		if (TTS != null) {
			if (voice_shape_flag) {
				TTS.setTTSSettings("VOICESHAPE", 133);
				TTS.setTTSSettings("SPEED", 80);
				TTS.setTTSSettings("VOLUMERATIO", 50);
			}
		}
	}

	/**
	 * Needs setParams first, since act and p come from it; with p null the exception is caught and
	 * reported as failure. Registers this object as the event listener, loads the first voice in
	 * the configured directory, then applies shape and speed from the properties.
	 */
	public boolean initSynthesis() {
		boolean success = true;
		try {
			TTS = new acattsandroid(act, AcapelaSpeechSynthesis.this, null);
			if (TTS != null) {
				TTS.setLog(true);

				// license user id and password: placeholders
				TTS.setLicense(0L, 0L, p.getKey1());
				String version = TTS.getVersion();
				Log.i(TAG, "Version : " + version);
				String[] path = { p.getVOICE_DIR().getAbsolutePath() };
				voicesList = TTS.getVoicesList(path);
				if (voicesList != null && voicesList.length > 0) {
					// Only the first listed voice is loaded here; loadVoice can switch voices
					// after init.
					int load = TTS.load(voicesList[0], "");
					Log.e(TAG, "loading voices:" + voicesList[0] + ":"
							+ load);

				} else {
					// Finding no voices counts as failure, though the settings below are still
					// applied.
					success = false;
				}
			} else {
				Log.e(TAG, "tts is null:");
				success = false;
			}
			Log.e(TAG, "setting sare " + TTS.getSpeechRate()
					+ ":" + TTS.getPitch() + ":" + TTS.getTTSSettings("SPEED")
					+ ":" + TTS.getTTSSettings("VOICESHAPE"));
			if (voice_shape_flag) {
				TTS.setTTSSettings("VOICESHAPE", shapeValue);
				TTS.setTTSSettings("SPEED", speedValue);
			}

			init_flag = success;

			// A failure is reported once, below.
			if (success) {
				callback.initComplete(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error in speech init " + e.getMessage());
			success = false;
		}
		if (success == false) {
			callback.initComplete(false);
		}
		return success;
	}

	/**
	 * Returns the engine's status, or NOT_INITIALIZED without touching the engine when init has
	 * not succeeded; pause, stop and loadVoice follow the same rule.
	 */
	public int speechResume() {
		int status = NO_ERROR;
		if (init_flag) {
			status = TTS.resume();
		} else {
			status = NOT_INITIALIZED;
		}
		return status;
	}

	public int speechPause() {
		int status = NO_ERROR;
		if (init_flag) {
			status = TTS.pause();
		} else {
			status = NOT_INITIALIZED;
		}
		return status;
	}

	public int speechStop() {
		Log.e(TAG, "Speech Ended");
		int status = NO_ERROR;
		if (init_flag) {
			Log.e(TAG, "stopping the TTS");
			status = TTS.stop();
			if (status != NO_ERROR) {
				Log.e(TAG, "stopping tts" + status);
				// A non-zero status gets one more stop attempt, and the second status is the one
				// returned.
				status = TTS.stop();
			}
			Log.e(TAG, "stopping tts" + status);
		} else {
			status = NOT_INITIALIZED;
		}
		return status;
	}

	public int speechShutdown() {

		int status = NO_ERROR;

		// Unlike the other wrappers, this checks only that the engine object exists, not
		// init_flag.
		if (TTS != null) {
			status = TTS.shutdown();
		}
		return status;
	}

	public void logError() {
		Log.e(TAG, "error is " + ERROR_CODE);
	}

	@Override
	public int doInit() {
		String methodName = Thread.currentThread().getStackTrace()[2]
				.getMethodName();
		Log.e(TAG, "running method " + methodName
				+ ": current State ");

		// Moves to idle whether or not init succeeded; the outcome reaches the owner only through
		// initComplete.
		initSynthesis();

		stateChange("doIdle");
		return 0;
	}

	@Override
	public int doStart() {
		int status = NO_ERROR;
		Log.e(TAG, "doStart ");

		if (text != null) {
			Log.e(TAG, "speaking text " + text);
			texttospeak = text;
			startx = "<speak xml:lang='en-UK'>".length();
			endx = "</speak>".length();
			status = TTS.speak(texttospeak);
			// When the properties ask for it, the same text is also written to a WAV file named by
			// the yyyyMMdd_HHmmss time.
			if (p.getTTSAudio()) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				TTS.synthesizeToFile(texttospeak,
						Environment.getExternalStorageDirectory()
								+ "/.klug/TTS/" + timeStamp + ".wav");
			}
			Log.e(TAG, "speaking code " + status);
			if (status != NO_ERROR) {
				ERROR_CODE = status;
				stateChange("doError");
			}
		} else {
			// Here status is still NO_ERROR, so ERROR_CODE is cleared and the state returns to
			// idle.
			Log.e(TAG, "speaking null " + status);
			ERROR_CODE = status;
			stateChange("doIdle");
		}
		return 0;
	}

	@Override
	public int doStop() {
		Log.e(TAG, "Calling do Stop");
		int status = speechStop();
		// Marking complete here stops a later end event or watchdog from raising completion after
		// a stop.
		complete_flag = true;
		if (status != NO_ERROR) {
			ERROR_CODE = status;
			stateChange("doError");
		}
		return 0;
	}

	@Override
	public int doProcess() {
		return 0;
	}

	@Override
	public int doError() {
		// Logs the stored ERROR_CODE, then returns to idle.
		logError();
		stateChange("doIdle");
		return 0;
	}

	@Override
	public int doWait() {
		return 0;
	}

	@Override
	public int doResume() {
		int status = speechResume();
		if (status != NO_ERROR) {
			ERROR_CODE = status;
			stateChange("doError");
		}
		return 0;
	}

	@Override
	public int doPause() {
		int status = speechPause();
		if (status != NO_ERROR) {
			ERROR_CODE = status;
			stateChange("doError");
		}
		return 0;
	}

	@Override
	public int doShutdown() {

		speechShutdown();
		// shutdown_flag makes ttsevents ignore any later engine events.
		shutdown_flag = true;
		return 0;
	}

	@Override
	public int doComplete() {
		// wait for the end-of-speech watchdog thread to finish
		if (watchdogThread != null) {
			// When reached through the "complete" state change, complete_flag is already true, so
			// the released watchdog adds no second completion.
			exit_flag = true;
			try {
				watchdogThread.join();
				watchdogThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.e(TAG, "Entering for doComplete");
		stateChange("doComplete");
		Log.e(TAG, "leaving for doComplete");
		return 0;
	}

	public void initContext() {

	}

	public int loadVoice(String pack) {
		int load_voice_status = NO_ERROR;
		if (init_flag) {
			load_voice_status = TTS.load(pack, "");
		} else {
			load_voice_status = NOT_INITIALIZED;
		}
		return load_voice_status;
	}

	public void setVoiceSettings(int shape, int speed, int volumeratio) {
		if (TTS != null) {
			if (voice_shape_flag) {
				TTS.setTTSSettings("VOICESHAPE", shape);
				TTS.setTTSSettings("SPEED", speed);
				TTS.setTTSSettings("VOLUMERATIO", volumeratio);
			}
		}
	}

	@Override
	public void setParams(Activity act, String params) {
		this.act = act;
		this.params = params;
		p = mikoProperties.getInstance(this.act);
		// Speech modes other than 0 and 1 leave voice_shape_flag as it was, true by default.
		if (p.getSpeechMode() == 0) {
			voice_shape_flag = true;
		} else if (p.getSpeechMode() == 1) {
			voice_shape_flag = false;
		}
		speedValue = p.getSpeed();
		shapeValue = p.getShape();
		volumeRatioValue = p.getVolumeRatio();
		Log.e(TAG, "from properties file Speed:" + speedValue + "\t"
				+ "Shape:" + shapeValue + "\t" + "Volume Ratio:" + volumeRatioValue);
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setDtext(String text) {
		this.dtext = text;
	}

	@Override
	public String getDtext() {
		return dtext;
	}

	@Override
	public int speak(String text) {
		// Example: "Hello~shown" gives text "Hello", dtext "shown"; "a~b~c" gives dtext "b~c";
		// pieces after the third are not kept. "Hello~" splits to one piece, since split drops
		// trailing empty strings, so both fields become "Hello".
		String[] textarr = text.split("~");
		int len = 0;
		if (textarr != null) {
			len = textarr.length;
			if (len >= 2) {
				this.text = textarr[0];
				if (len >= 3) {
					this.dtext = textarr[1] + "~" + textarr[2];
				} else {
					this.dtext = textarr[1];
				}
				Log.e(TAG, "dtextxx is " + this.dtext + ":" + this.text
						+ ":" + len + ":" + text);
			} else {
				this.text = text;
				this.dtext = text;
				Log.e(TAG, "dtext is " + this.dtext + ":" + this.text
						+ ":" + text);
			}
		}
		// Goes through the base start, so nothing is spoken unless enable is true.
		start();
		return 0;
	}

	@Override
	public void stateChange(final String code) {
		// Each call runs on a new thread, so the caller never waits and transitions can overlap.
		// Codes handled: "start", "doComplete" (idle then speechEnd), "complete", "doError" and
		// "doIdle"; any other code does nothing, and exceptions are caught and logged.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "runninng handler for doComplete");
					if (code.equals("start")) {
						Log.e(TAG, "entering do start ");
						start();
					}
					if (code.equals("doComplete")) {
						Log.e(TAG, "entering do complete ");
						idle();
						callback.speechEnd();
					}
					if (code.equals("complete")) {
						Log.e(TAG, "calling complete event");
						complete();

					}
					if (code.equals("doError")) {
						Log.e(TAG, "entering do doError ");
						error();
					}
					if (code.equals("doIdle")) {
						Log.e(TAG, "entering do doIdle ");
						idle();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "error  " + e.getMessage());
				}
			}
		});
		t.start();
	}
}

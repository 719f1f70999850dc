// Stand-in for the Acapela TTS SDK's engine class (com.acapelagroup.android.tts.acattsandroid and its
// native library): a plain engine with the members AcapelaSpeechSynthesis calls. It synthesises no sound.
// Its licence check stays in force: it accepts no key, so after setLicense it answers load, speak and
// synthesizeToFile with ERROR_BABILE_LICENSE (-12).
package com.acapelagroup.android.tts;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class acattsandroid {
	public interface iTTSEventsCallback {
		void ttsevents(long evt, long pos, long length, long id1, long id2);
	}

	static final int ERROR_NO_VOICE_LOADED = -2;
	static final int ERROR_OPENING_AUDIO_FILE = -3;
	static final int ERROR_BABILE_LICENSE = -12;
	static final long EVENT_WORD = 2, EVENT_START = 6, EVENT_END = 7;

	private final iTTSEventsCallback callback;
	private final Map<String, Integer> settings = new HashMap<String, Integer>();
	private boolean licenseRefused = false;
	private String voice = null;
	private volatile Thread speaker = null;
	private volatile boolean paused = false;

	public acattsandroid(Context context, iTTSEventsCallback callback, String libraryPath) {
		this.callback = callback;
	}

	public void setLog(boolean on) {
	}

	// No key is accepted: from here on the engine refuses to load and to speak.
	public int setLicense(long userId, long password, String key) {
		licenseRefused = true;
		return ERROR_BABILE_LICENSE;
	}

	public String getVersion() {
		return "stand-in";
	}

	// The voices are the files found in the given folders, named without their extension.
	public String[] getVoicesList(String[] folders) {
		ArrayList<String> voices = new ArrayList<String>();
		for (String folder : folders) {
			File[] files = new File(folder).listFiles();
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (f.isFile()) {
					String name = f.getName();
					voices.add(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
				}
			}
		}
		return voices.toArray(new String[0]);
	}

	public int load(String voice, String path) {
		if (licenseRefused) {
			return ERROR_BABILE_LICENSE;
		}
		this.voice = voice;
		return 0;
	}

	public int getPitch() {
		return getTTSSettings("PITCH");
	}

	public int getSpeechRate() {
		return getTTSSettings("SPEED");
	}

	public int getTTSSettings(String name) {
		Integer value = settings.get(name);
		return value == null ? 100 : value;
	}

	public int setTTSSettings(String name, int value) {
		settings.put(name, value);
		return 0;
	}

	// Reports 6 at the start, 2 for each word (its position and length in the text), 7 at the end, on
	// a thread of its own.
	public int speak(final String text) {
		if (licenseRefused) {
			return ERROR_BABILE_LICENSE;
		}
		if (voice == null) {
			return ERROR_NO_VOICE_LOADED;
		}
		stop();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				callback.ttsevents(EVENT_START, 0, 0, 0, 0);
				Matcher m = Pattern.compile("\\S+").matcher(text);
				while (m.find() && speaker == Thread.currentThread()) {
					while (paused && speaker == Thread.currentThread()) {
						Thread.yield();
					}
					callback.ttsevents(EVENT_WORD, m.start(), m.end() - m.start(), 0, 0);
				}
				callback.ttsevents(EVENT_END, 0, 0, 0, 0);
				if (speaker == Thread.currentThread()) {
					speaker = null;
				}
			}
		});
		speaker = t;
		t.start();
		return 0;
	}

	// Writes a WAV file holding no samples: this engine has no voice data to render.
	public int synthesizeToFile(String text, String fileName) {
		if (licenseRefused) {
			return ERROR_BABILE_LICENSE;
		}
		if (voice == null) {
			return ERROR_NO_VOICE_LOADED;
		}
		byte[] header = new byte[44];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int i = 0; i < 4; i++) {
			System.arraycopy(tags[i].getBytes(), 0, header, at[i], 4);
		}
		header[4] = 36;
		header[16] = 16;
		header[20] = 1;
		header[22] = 1;
		header[24] = (byte) 0x80; // 16000 Hz, 16 bits, mono
		header[25] = 0x3e;
		header[28] = 0;
		header[29] = 0x7d;
		header[32] = 2;
		header[34] = 16;
		File file = new File(fileName);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header);
		} catch (IOException e) {
			return ERROR_OPENING_AUDIO_FILE;
		}
		return 0;
	}

	public boolean isSpeaking() {
		return speaker != null;
	}

	public int pause() {
		paused = true;
		return 0;
	}

	public int resume() {
		paused = false;
		return 0;
	}

	public int stop() {
		Thread t = speaker;
		speaker = null;
		paused = false;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return 0;
	}

	public int shutdown() {
		stop();
		voice = null;
		return 0;
	}
}

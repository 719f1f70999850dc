// Stand-in for pocketsphinx-android's speech recognizer (edu.cmu.pocketsphinx.SpeechRecognizer), with the
// members its caller recognizer.KeywordSpotter uses: while a search runs it reads the microphone on a
// thread of its own, feeds the decoder and tells its listeners, on the main thread, of speech start and
// end, partial and final hypotheses, errors and timeouts.
package edu.cmu.pocketsphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizer {
	private final Decoder decoder;
	private final int sampleRate;
	private final int bufferSize;
	private final AudioRecord recorder;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();
	private Thread thread;

	SpeechRecognizer(Config config) throws IOException {
		decoder = new Decoder(config);
		sampleRate = (int) config.getFloat("-samprate");
		bufferSize = Math.round(sampleRate * 0.4f);
		recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
		if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			recorder.release();
			throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
		}
	}

	public void addListener(RecognitionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void addKeyphraseSearch(String name, String phrase) {
		decoder.setKeyphrase(name, phrase);
	}

	// starts the named search; timeout in milliseconds
	public boolean startListening(String name, int timeout) {
		if (thread != null) {
			return false;
		}
		decoder.setSearch(name);
		thread = new Recognizer(timeout * sampleRate / 1000);
		thread.start();
		return true;
	}

	// stops the search and reports its final hypothesis
	public boolean stop() {
		if (thread == null) {
			return false;
		}
		try {
			thread.interrupt();
			thread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		thread = null;
		final Hypothesis hypothesis = decoder.hyp();
		post(new Event() {
			void to(RecognitionListener listener) {
				listener.onResult(hypothesis);
			}
		});
		return true;
	}

	private abstract class Event implements Runnable {
		abstract void to(RecognitionListener listener);

		public void run() {
			List<RecognitionListener> copy;
			synchronized (listeners) {
				copy = new ArrayList<RecognitionListener>(listeners);
			}
			for (RecognitionListener listener : copy) {
				to(listener);
			}
		}
	}

	private void post(Event event) {
		main.post(event);
	}

	private class Recognizer extends Thread {
		private final int timeoutSamples;

		Recognizer(int timeoutSamples) {
			this.timeoutSamples = timeoutSamples;
		}

		public void run() {
			recorder.startRecording();
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				recorder.stop();
				final IOException error = new IOException("Failed to start recording. Microphone might be already in use.");
				post(new Event() {
					void to(RecognitionListener listener) {
						listener.onError(error);
					}
				});
				return;
			}
			decoder.startUtt();
			short[] buffer = new short[bufferSize];
			boolean inSpeech = decoder.getInSpeech();
			int remaining = timeoutSamples;
			while (!interrupted() && remaining > 0) {
				int read = recorder.read(buffer, 0, buffer.length);
				if (read < 0) {
					final RuntimeException error = new RuntimeException("error reading audio buffer");
					post(new Event() {
						void to(RecognitionListener listener) {
							listener.onError(error);
						}
					});
					break;
				}
				if (read > 0) {
					decoder.processRaw(buffer, read, false, false);
					if (decoder.getInSpeech() != inSpeech) {
						inSpeech = decoder.getInSpeech();
						final boolean started = inSpeech;
						post(new Event() {
							void to(RecognitionListener listener) {
								if (started) {
									listener.onBeginningOfSpeech();
								} else {
									listener.onEndOfSpeech();
								}
							}
						});
					}
					if (inSpeech) {
						remaining = timeoutSamples;
					}
					final Hypothesis hypothesis = decoder.hyp();
					if (hypothesis != null) {
						post(new Event() {
							void to(RecognitionListener listener) {
								listener.onPartialResult(hypothesis);
							}
						});
					}
				}
				remaining -= read;
			}
			recorder.stop();
			decoder.endUtt();
			if (remaining <= 0) {
				post(new Event() {
					void to(RecognitionListener listener) {
						listener.onTimeout();
					}
				});
			}
		}
	}
}

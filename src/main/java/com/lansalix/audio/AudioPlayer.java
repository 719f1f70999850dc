package com.lansalix.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

/**
 * Plays klug/audio/&lt;name&gt; from the assets; act hears audioEnd when a clip has played.
 */
@Keep
public class AudioPlayer {
	public static String TAG = "com.lansalix.audio.AudioPlayer";

	public AudioCallback act;
	Activity activity;
	MediaPlayer player = null;
	Handler handler = new Handler(Looper.getMainLooper());

	public AudioPlayer(Activity activity) {
		this.activity = activity;
	}

	public void play(String name) {
		play(name, 0);
	}

	/**
	 * audioEnd follows the end of the clip after pauseMs milliseconds.
	 */
	public void play(String name, final int pauseMs) {
		stop();
		try {
			AssetFileDescriptor fd = activity.getAssets().openFd("klug/audio/" + name);
			final MediaPlayer mp = new MediaPlayer();
			player = mp;
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {
					release(m);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (act != null) {
								act.audioEnd();
							}
						}
					}, Math.max(pauseMs, 0));
				}
			});
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.e(TAG, "cannot play klug/audio/" + name + ": " + e.getMessage());
			stop();
		}
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			release(player);
		}
	}

	void release(MediaPlayer m) {
		try {
			m.stop();
		} catch (IllegalStateException e) {
		}
		m.release();
		if (player == m) {
			player = null;
		}
	}
}

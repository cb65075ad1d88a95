/*
 * Maps each game sound to a ToneGenerator tone and plays it for 150 ms, unless the enabled flag in
 * the private "sound.settings" preferences is off. The flag defaults to on.
 */
package com.syvavex.base;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a short tone for each game sound while sound is enabled. The setting is kept in the
 * preferences.
 */
public class SoundEngine {
	public enum Sound {
		SELECT(ToneGenerator.TONE_PROP_BEEP),
		NOT_SELECTED(ToneGenerator.TONE_PROP_NACK),
		MOVE(ToneGenerator.TONE_PROP_ACK),
		HINT(ToneGenerator.TONE_PROP_PROMPT),
		NO_MOVES(ToneGenerator.TONE_SUP_ERROR);

		private final int tone;

		private Sound(int tone) {
			this.tone = tone;
		}
	}

	private static final int TONE_DURATION = 150; // milliseconds

	private static SoundEngine instance;

	private ToneGenerator toneGenerator;

	/**
	 * Lazily creates the one engine; synchronized so that two threads cannot each create one.
	 */
	public static synchronized SoundEngine getInstance() {
		if (instance == null) {
			instance = new SoundEngine();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return BaseApplication.getInstance().getSharedPreferences("sound.settings", 0);
	}

	public boolean isSoundEnabled() {
		return getPreferences().getBoolean("enabled", true);
	}

	public void setSoundEnabled(boolean enabled) {
		getPreferences().edit().putBoolean("enabled", enabled).commit();
	}

	public void playSound(Sound sound) {
		if (!isSoundEnabled()) {
			return;
		}
		// The generator is created at the first sound played while sound is enabled. It is then
		// reused for every later tone, on the music stream at full volume.
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}
		toneGenerator.startTone(sound.tone, TONE_DURATION);
	}
}

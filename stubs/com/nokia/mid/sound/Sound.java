// Stand-in for the handset's Nokia sound API (not served by any registry): there is no audio here, so each
// play reports what it would play and at what gain. Tune bytes are not decoded.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private String what;
	private int gain = 255;
	private int state = SOUND_STOPPED;

	public Sound(int frequency, long duration) {
		init(frequency, duration);
	}

	public void init(int frequency, long duration) {
		what = "tone " + frequency + " Hz for " + duration + " ms";
	}

	public void init(byte[] data, int type) {
		what = "tune of " + data.length + " bytes";
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		// State stays playing until stop is called, unlike Nokia's Sound, which returns to stopped
		// when the sound ends.
		state = SOUND_PLAYING;
		System.out.println("Sound: played " + what + " at gain " + gain);
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}

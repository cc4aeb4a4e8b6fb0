/*
 * Plays tone sequences, a short beep and vibration through one shared Sound object, with volume
 * and vibration controlled by static fields. Each playback stops anything still playing before it
 * reinitialises that object.
 */
package BelnoZa;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

class SoundManager {

	static Sound sound = new Sound(440, 1);

	static boolean vibrationEnabled = true;
	static int volume = 3;

	static byte[] melodyFirst = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79,
			-107, -112, 4, 0, 29, 24, -59, -102, -95, -86, 25, -95, -118, 23,
			-95, 106, 21, -95, 74, 19, -95, 42, 17, -88, 0, 0 };

	static byte[] melodySecond = { 2, 74, 58, 101, 57, -107, -36, -127, 81,
			-55, -123, -115, -84, 4, 0, 47, 28, -59, 20, -95, 90, 23, -95, -54,
			44, -107, 9, -48, -91, 11, 80, -67, 12, 80, -43, 13, -48, -27, 16,
			78, -123, 40, 86, -123, -88, 93, -128, 0, 0 };

	static byte[] melodyThird = { 2, 74, 58, 97, -43, -71, -47, -91, -47, -79,
			-107, -112, 4, 0, 55, 34, -60, -109, -95, -118, 40, -115, 9, -48,
			-75, 12, 81, 38, 40, -94, 52, 39, 66, -44, 49, 66, 52, 39, 66, -44,
			49, 66, 116, 45, 67, 20, 45, 67, 20, 49, 64, 0 };

	public static void playTune(byte[] midi) {
		if (sound.getState() == Sound.SOUND_PLAYING)
			sound.stop();

		sound.init(midi, Sound.FORMAT_TONE);
		// Gain grows with volume: volume 3 gives 45 here and 36 for the beep.
		sound.setGain(volume * 15);
		sound.play(1);
	}

	public static void playBeep() {
		if (sound.getState() == Sound.SOUND_PLAYING)
			sound.stop();
		sound.init(1047, 200);
		sound.setGain(volume * 12);
		sound.play(1);
	}

	public static void playMelodyFirst() {
		playTune(melodyFirst);
	}

	public static void playMelodySecond() {
		playTune(melodySecond);
	}

	public static void playMelodyThird() {
		playTune(melodyThird);
	}

	public static void stopSound() {
		if (sound.getState() == Sound.SOUND_PLAYING)
			sound.stop();
	}

	/**
	 * Plays a beep at the new level right after storing it, so every call makes a sound.
	 */
	public static void setVolume(int v) {
		stopSound();
		volume = v;
		playBeep();
	}

	public static int getVolume() {
		return volume;
	}

	public static void vibrate() {
		// Any exception from the vibra call is dropped, so vibrate never throws; when
		// vibrationEnabled is false, nothing is started.
		try {
			if (vibrationEnabled)
				DeviceControl.startVibra(100, 500);
		} catch (Exception e) {
		}
	}
}

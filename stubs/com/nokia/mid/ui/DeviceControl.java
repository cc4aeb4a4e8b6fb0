// Stand-in for the handset's Nokia UI API (not served by any registry): there is no vibrator here, so it
// reports each vibration.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl: vibrated " + duration + " ms at frequency " + frequency);
	}
}

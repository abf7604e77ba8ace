// Stand-in for the Nokia UI API (com.nokia.mid.ui): the vibra is a device's, so these calls do nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
	/**
	 * Does nothing here; a Nokia device vibrates for duration milliseconds.
	 */
	public static void startVibra(int freq, long duration) {
	}

	public static void stopVibra() {
	}
}

package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the proximity wake lock during a call, so the screen goes off near the ear.
 */
public class ProximityServiceHelper {

	private static PowerManager.WakeLock wakeLock = null;

	public static void startService(Context context) {
		// One lock for the process, made on first start.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity");
		}
		// The lock counts each acquire; checking isHeld keeps the count at one so a single release
		// frees it.
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}

	public static void stopService(Context context) {
		// Stopping without a start does nothing.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}
}

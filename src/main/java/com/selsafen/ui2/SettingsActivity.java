package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.selsafen.object.UserProfile;

/**
 * Settings and values shared by the app: the status broadcast, the SIP service intent, the opcode
 * server addresses and the volume booster.
 */
public class SettingsActivity extends PreferenceActivity {

	public static final String MAIN_ACTIVITY_BRECEIVER = "com.selsafen.ui2.MAIN_ACTIVITY_BRECEIVER";
	/**
	 * Static and shared across the app; null until something sets it.
	 */
	public static Intent service = null;
	public static String fetch_opcode = null;
	/**
	 * Tests point both addresses at 127.0.0.1.
	 */
	public static String OPCODE_FETCH_IP = "203.0.113.10";
	public static String OPCODE_FETCH_IP_Backup = "203.0.113.10";
	public static boolean LOG = false;

	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	/**
	 * Multipliers, 1.1 until something sets them.
	 */
	public static double volume_boost = 1.1;
	public static double spk_volume_boost = 1.1;

	// preference keys; the volumes are the seek bar's progress saved as a string
	public static final String Enable_mic_Vol_Booster = "enable_mic_vol_booster";
	public static final String Enable_spk_Vol_Booster = "enable_spk_vol_booster";
	public static final String MIC_VOLUME = "mic_volume";
	public static final String SPK_VOLUME = "spk_volume";

	public static UserProfile getUserProfile(Context context) {
		// A new profile on each call; its getters read the preferences at call time, so values
		// stay current.
		return new UserProfile(context);
	}
}

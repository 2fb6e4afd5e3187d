/*
 * Reads the account that StartActivity stored in the default SharedPreferences, reading again on
 * each call with nothing cached, so every getter sees the latest saved value. Unset strings come
 * back null, except the display name, which falls back to "". Both ports go through
 * getPort(String).
 */
package com.selsafen.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsafen.ui2.StartActivity;

/**
 * The signed-in account as StartActivity saved it in the default preferences.
 */
public class UserProfile {

	private final SharedPreferences sharedPreferences;

	public UserProfile(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getHost() {
		return sharedPreferences.getString(StartActivity.PREF_HOST, null);
	}

	public int getPort() {
		return getPort(StartActivity.PREF_PORT);
	}

	public String getOutBound() {
		return sharedPreferences.getString(StartActivity.OUTBOUND_HOST, null);
	}

	public int getOutBoundPort() {
		return getPort(StartActivity.OUTBOUND_PORT);
	}

	public boolean isOutBound() {
		String outBound = getOutBound();
		// An unset key and an empty string both count as having no outbound host.
		return outBound != null && !outBound.equals("");
	}

	public String getUserName() {
		return sharedPreferences.getString(StartActivity.PREF_USERNAME, null);
	}

	public String getPassword() {
		return sharedPreferences.getString(StartActivity.PREF_PASSWORD, null);
	}

	public String getRealm() {
		// The realm is the same value as the registration host.
		return getHost();
	}

	public String getOpCode() {
		return sharedPreferences.getString(StartActivity.OPCODE, null);
	}

	public String getDisplayName() {
		return sharedPreferences.getString(StartActivity.PREF_DISP_NAME, "");
	}

	// ports are saved as strings; 5060 when unset or not a number
	private int getPort(String key) {
		try {
			// trim() lets " 5080 " parse as 5080. An unset key yields "", which fails to parse and
			// so falls back.
			return Integer.parseInt(sharedPreferences.getString(key, "").trim());
		} catch (NumberFormatException e) {
			return 5060;
		}
	}
}

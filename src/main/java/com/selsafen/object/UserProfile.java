package com.selsafen.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in account as StartActivity saved it in the default preferences.
 */
public class UserProfile {

	private final SharedPreferences sharedPreferences;

	public UserProfile(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getHost() {
		return sharedPreferences.getString("user_host", null);
	}

	public int getPort() {
		return getPort("userName_port");
	}

	public String getOutBound() {
		return sharedPreferences.getString("outbound_host", null);
	}

	public int getOutBoundPort() {
		return getPort("outbound_port");
	}

	public boolean isOutBound() {
		String outBound = getOutBound();
		return outBound != null && !outBound.equals("");
	}

	public String getUserName() {
		return sharedPreferences.getString("userName_preference", null);
	}

	public String getPassword() {
		return sharedPreferences.getString("userName_password", null);
	}

	public String getRealm() {
		return getHost();
	}

	public String getOpCode() {
		return sharedPreferences.getString("opcode", null);
	}

	public String getDisplayName() {
		return sharedPreferences.getString("display_name", "");
	}

	// ports are saved as strings; 5060 when unset or not a number
	private int getPort(String key) {
		try {
			return Integer.parseInt(sharedPreferences.getString(key, "").trim());
		} catch (NumberFormatException e) {
			return 5060;
		}
	}
}

/*
 * Shows the settings screen from R.xml.setting_preference and adds two static helpers that need no
 * instance. One maps status codes to status-line text. The other makes one AudioControl lazily and
 * shares it.
 */
package com.selsafen.ui2;

import android.os.Bundle;

import com.quatafen.voize.app.R;
import com.selsafen.sip.media.AudioControl;

public class SettingsPreferenceActivity extends SettingsActivity {

	private static AudioControl audioControl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preference);
	}

	/**
	 * Status line text for a status code; null for a code that has none.
	 */
	public static String getMsg(int status) {
		// These codes are the ones broadcast as the "status" extra on MAIN_ACTIVITY_BRECEIVER;
		// CallTest matches 2009 and 2008 against the status line. Callers must handle null for
		// codes not listed, such as 2006 or 2013.
		switch (status) {
		case 403:
			return "Login failed";
		case 1000:
			return "Online";
		case 1001:
			return "Offline";
		case 2002:
			return "Call ended";
		case 2003:
			return "Call closed";
		case 2004:
			return "Call ended by other side";
		case 2005:
			return "Call cancelled";
		case 2007:
			return "Call refused";
		case 2008:
			return "Connected";
		case 2009:
			return "Ringing...";
		case 2010:
			return "Calling...";
		case 2011:
			return "Incoming call";
		case 2012:
			return "In progress...";
		case 2014:
			return "Contact online";
		case 2016:
			return "Contact administrator";
		case 2017:
			return "Call limit exceeded";
		case 2018:
			return "Account reset";
		case 2019:
			return "Request timeout";
		default:
			return null;
		}
	}

	/**
	 * The one AudioControl that rings for incoming calls.
	 */
	public static AudioControl getAudioControl() {
		// Made on first use and kept for the life of the process, so startRinging and stopRinging
		// from separate screens act on the same object.
		if (audioControl == null)
			audioControl = new AudioControl();
		return audioControl;
	}
}

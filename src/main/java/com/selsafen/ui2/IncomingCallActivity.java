/*
 * Shows the caller's number from CallAgent.incomming_Call_No, starts the shared ringer, and keeps
 * itself in a static field while it lives. Either button stops the ringer and finishes with a
 * result code. Accepting also sets MainActivity.fromIncommingAct to "2" first.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatafen.voize.app.R;
import com.selsafen.sip.CallAgent;

/**
 * Rings and shows the caller; the result tells MainActivity to accept (RESULT_OK) or reject
 * (RESULT_CANCELED).
 */
public class IncomingCallActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a screen exists.
	 */
	public static IncomingCallActivity incomingCallActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// acceptIncoming() needs the speaker mode that call_mode reads
		CallAgent.call_mode(this);
		incomingCallActivity = this;
		setContentView(R.layout.activity_incoming_call);
		((TextView) findViewById(R.id.incommingCallNumber)).setText(CallAgent.incomming_Call_No);
		// Uses the single AudioControl from SettingsPreferenceActivity, so the stopRinging calls
		// below stop this same ringer.
		SettingsPreferenceActivity.getAudioControl().startRinging();
	}

	public void onAccept(View view) {
		SettingsPreferenceActivity.getAudioControl().stopRinging();
		MainActivity.fromIncommingAct = "2";
		setResult(RESULT_OK);
		finish();
	}

	public void onReject(View view) {
		SettingsPreferenceActivity.getAudioControl().stopRinging();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		incomingCallActivity = null;
		super.onDestroy();
	}
}

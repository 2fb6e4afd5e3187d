/*
 * Reacts to a broadcast, which its logs treat as an incoming phone call, by hanging up any active
 * SIP call held by SipEngine's call agent. Any exception thrown on the way is caught and printed,
 * including one from a null engine or agent.
 */
package com.selsafen.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallReceiver extends BroadcastReceiver {
	private static final String TAG = "Phone call";
	Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Receving....");
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (SipEngine.getInstance().getCallAgent().isActiveCall()){
				SipEngine.getInstance().callAgent.hangup();
			}
			Log.i("PhoneCallReceiver", "new incoming call.....");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Acts as the app's SIP service. The constructor opens a SipProvider on the local IPv4 address and
 * a random port, then routes MESSAGE, SUBSCRIBE and NOTIFY requests to their listeners. init later
 * builds the registration agent, call agent and call watcher from the saved profile and starts
 * registering. onCreate publishes the instance through getInstance, which the package's listeners,
 * agents and receiver use to reach it, and sets the broadcast intent that statusChange sends
 * status codes on.
 */
package com.selsafen.sip;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.net.SubescribeAgent;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.util.Locale;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;

public class SipEngine extends IntentService {

	/**
	 * Stays null until onCreate runs, so getInstance returns null before then.
	 */
	static SipEngine sipEngine = null;
	public static String AUTO_LOGIN = "user_autologin";
	String TAG = SipEngine.class.getName();
	UserProfile userProfile = null;
	private SipProvider sipProvider = null;
	/**
	 * Static, so it outlives a single service instance; init halts the previous agent before
	 * replacing it.
	 */
	public static RegisterAgent registerAgent = null;
	CallWatcher callWatcher = null;
	Handler handler = null;
	Cursor cursor = null;
	MessageSipListner messageSipListner = null;
	SubescribeAgent subescribeAgent = null;
	SubesribeSipListner customSipListner = null;
	CallAgent callAgent = null;
	Intent mainBReceiver = null;
	NotificationManager notificationManager = null;
	Intent notificationIntent = null;
	CallLogHelper callLogHelper = null;
	

	public SipEngine() {
		super("SIPSERVICE");
		callLogHelper = new CallLogHelper(this);
		handler = new Handler();
		String ipAddress = Helper.getLocalIp4Address();
		// Falls back to loopback when no local IPv4 address is found, so the provider can still be
		// created.
		if (ipAddress == null || ipAddress.equals("")) {
			ipAddress = "127.0.0.1";
		}
		try {
			// Forces the default locale to English (US); a failure is only logged.
			Locale.setDefault(new Locale("en", "us"));
		} catch (Exception e) {
			Log.e("Exception at Locale Manager", "::" + e);
		}
		int localHostPort = Helper.getRandomPortNumber();
		sipProvider = new SipProvider(ipAddress, localHostPort);
		messageSipListner = new MessageSipListner(this, sipProvider);
		sipProvider.addSelectiveListener(new MethodId("MESSAGE"), messageSipListner);
		customSipListner = new SubesribeSipListner(this, sipProvider);
		// Only the MESSAGE and SUBSCRIBE listeners are kept in fields; the NOTIFY listener is
		// created inline.
		sipProvider.addSelectiveListener(new MethodId("NOTIFY"), new NotifySipListner(this));
		sipProvider.addSelectiveListener(new MethodId("SUBSCRIBE"), customSipListner);
		
	}

	public static SipEngine getInstance() {
		return sipEngine;
	}



	public MessageSipListner getMessageAgent() {
		return messageSipListner;
	}

	public SubescribeAgent getSubescribeAgent() {
		return subescribeAgent;
	}

	public RegisterAgent getRegisterAgent() {
		return registerAgent;
	}

	public CallAgent getCallAgent() {
		return callAgent;
	}

	public void statusChange(int status) {
		// mainBReceiver is set in onCreate, so statusChange relies on onCreate having run.
		sendBroadcast(new Intent(mainBReceiver).putExtra("status", status));
		// For these four codes a background thread also broadcasts 1000 five seconds later; an
		// interrupt skips that follow-up.
		if (status == 2004 || status == 2003 || status == 2002 || status == 2007) {
		
			new Thread() {
				public void run() {
					try {
						Thread.sleep(5000);
						statusChange(1000);
					} catch (InterruptedException e) {
					}
				};
			}.start();
		}
	}

	public void Notify(int id, String toastMsg) {
		
		
		
	}

	public void notifyMessage(int id, int count, String toastMsg) {
		
		
	}

	public void notifyStatus(String phoneNo, String presenceStatus) {
		callLogHelper.updatePhoneBookContact(phoneNo, presenceStatus);
	}

	public void clearNotify() {
		
		stopForeground(true);
	}

	public void init() {
		userProfile = SettingsActivity.getUserProfile(getApplicationContext());
		 // The earlier watcher and agent are stopped before new ones are built, so calling init
		 // again re-registers on the same provider.
		 if(callWatcher != null){
			 callWatcher.halt();
			 callWatcher = null;
		 }
		 
		if(registerAgent != null)
			registerAgent.halt();
		// The outbound proxy is set only when the profile enables it and is cleared otherwise.
		sipProvider.setOutboundProxy(userProfile.isOutBound() ? new SipURL(userProfile.getOutBound(), userProfile.getOutBoundPort()) : null);
		registerAgent = new RegisterAgent(this, sipProvider);
		callAgent = new CallAgent(this, sipProvider);
		callWatcher = new CallWatcher(sipProvider, callAgent);
 		registerAgent.register();
	}

	public void fetchOpcode(String phn) {
		// Clears the outbound proxy before sending the opcode request, and it stays cleared until
		// init sets it again.
		sipProvider.setOutboundProxy(null);
		messageSipListner.sendIMMsg(phn, "opcode");
	}

	public void halt() {
		if (sipProvider != null)
			sipProvider.halt();
		try {
			
		
			clearNotify();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		sipEngine = this;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mainBReceiver = new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notify(1, "starting...");
		// START_STICKY asks Android to recreate the service after the system kills it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}

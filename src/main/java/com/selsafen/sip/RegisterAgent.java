/*
 * Registers the user's SIP account with a registrar built from the saved UserProfile and turns
 * each outcome into a status code passed to SipEngine.statusChange. It also sends instant
 * messages, presence SUBSCRIBE requests and offline NOTIFY requests over the shared SipProvider.
 * init must run before any send or register because it builds the registrar and the To/From
 * addresses, and the constructor calls it. The static flags isUnRegister and registrationStatus
 * are shared by all instances and steer how later success and failure callbacks behave.
 */
package com.selsafen.sip;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.ui2.SettingsActivity;

import java.util.ArrayList;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

public class RegisterAgent implements RegistrationClientListener {

	/**
	 * Static list that getOnlineContacts appends every phone book number to on each call.
	 */
	public static ArrayList onlineContactsList = new ArrayList();
	public static boolean isUnRegister = false;
	/**
	 * Set true on a successful registration; while it is true, onRegistrationFailure only logs and
	 * broadcasts no status.
	 */
	public static boolean registrationStatus = false;
	private RegistrationClient registrationClient = null;
	UserProfile userProfile = null;
	SipEngine engine = null;
	SipProvider sipProvider = null;
	private SipURL registrar = null;
	private NameAddress toAddress = null;
	private NameAddress fromAddress = null;
	CallLogHelper callLogHelper =null;
	Cursor cursor = null;
	
	public RegisterAgent(SipEngine sipEngine, SipProvider provider) {
		engine = sipEngine;
		sipProvider = provider;
		init();
		callLogHelper = new CallLogHelper(sipEngine);
		
	}

	public void init() {
		userProfile = SettingsActivity.getUserProfile(engine.getApplicationContext());
		registrar = new SipURL(userProfile.getHost(), userProfile.getPort());
		// To and From hold the same user@host address, the user who is registering.
		toAddress = new NameAddress(userProfile.getUserName() + "@" + userProfile.getHost());
		fromAddress = new NameAddress(userProfile.getUserName() + "@" + userProfile.getHost());
	}
	
	public void getOnlineContacts() {
		
		try {
			// Each row's phno value is appended; a row whose read throws is skipped and the loop
			// moves on to the next row.
			cursor = callLogHelper.getPhoneBookList();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {

						try {
							
							onlineContactsList
							.add(cursor.getString(cursor.getColumnIndex("phno")));
							
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Log.d(getClass().getSimpleName(),
					"Could not create or Open the database");

			se.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when the query throws SQLiteException.
			if (cursor != null)
				cursor.close();
			
		}
		
	}

	
	public void onRegistrationSuccess(RegistrationClient regist, NameAddress target, NameAddress contact, String result) {
		registrationStatus = true;
		// Once unRegister has set isUnRegister, the success reported for the unregister halts the
		// client instead of broadcasting 1000.
		if (isUnRegister) {
			regist.halt();
		} else {
			// Status 1000 is broadcast only while no call is active.
			if (!engine.getCallAgent().isActiveCall())
				engine.statusChange(1000);
		}
		
		

	}

	public void sendIMMsg(String contactNo, String msg) {
		
		// The host part comes from SettingsActivity.OPCODE_FETCH_IP, not from the user's registrar
		// host.
		NameAddress recipient = new NameAddress(new SipURL(contactNo, SettingsActivity.OPCODE_FETCH_IP));
		Message req = MessageFactory.createMessageRequest(sipProvider, recipient, fromAddress, "SMS1", "text/plain", msg);
		sipProvider.sendMessage(req);
		
	}

	public void sendSubscribe(String contactNo) {
		
		Log.e("Subscriber for:",contactNo);
		NameAddress recipient = new NameAddress(new SipURL(contactNo, userProfile.getHost()));
		// Subscribes to the contact's presence event with an empty pidf+xml body; when sipProvider
		// is null the request is still built, but it is not sent.
		Message req = MessageFactory.createSubscribeRequest(sipProvider, new SipURL(contactNo,userProfile.getHost()), recipient, fromAddress, toAddress, "presence", null, "application/pidf+xml", "");
		if(sipProvider!= null){
			sipProvider.sendMessage(req);
		}
		
	}
	
	public void onRegistrationFailure(RegistrationClient regist, NameAddress target, NameAddress contact, String result) {
		Log.e("REGISTRATION STATUS********",String.valueOf(registrationStatus));
		// Results are matched by substring in this order, so both 404 and 403 map to code 403, and
		// a result matching none of the checks broadcasts nothing.
		if(!registrationStatus){
			Log.e("REGISTRATION RESULT ********",result);
		if (result.contains("404 Not Found") || result.contains("403 Forbidden")) {
			engine.statusChange(403);
		} else if(result.contains("520")){
			engine.statusChange(2016);
		}else if(result.contains("521")){
			engine.statusChange(2018);
		}else if(result.contains("522")){
			engine.statusChange(2017);
		}else if(result.contains("Timeout")){
			engine.statusChange(2019);
		}
		}
	}

	public void register() {
		isUnRegister = false;
		registrationClient = new RegistrationClient(sipProvider, registrar, toAddress, fromAddress, userProfile.getUserName(), userProfile.getRealm(), userProfile.getPassword(), this);
		engine.Notify(3, "Registring....");
		registrationClient.setOpcode(userProfile.getOpCode());
		// Starts the client's repeating registration, and each outcome arrives in
		// onRegistrationSuccess or onRegistrationFailure.
		registrationClient.loopRegister(90,90);

	}

	public void unRegister() {
		
		// Offline NOTIFYs go out first, and isUnRegister is set before unregister so that the
		// following success callback halts the client.
		notifyOffline();
		
		isUnRegister = true;
		SipEngine.getInstance().callWatcher.halt();
		if (registrationClient != null) {
			registrationClient.unregister();
		}
	}

	public void halt() {
		if (registrationClient != null) {
			registrationClient.halt();
		}
	}
	
	public void notifyOffline(){
		
		for(int i=0; i<NotifySipListner.notifiedContacts.size();i++){
		Log.e("********************",String.valueOf(NotifySipListner.notifiedContacts.size()));
		// Each NOTIFY targets one number from NotifySipListner.notifiedContacts at the user's host
		// and carries the offline event that NotifySipListner handles.
		NameAddress toAddress = new NameAddress(new SipURL(NotifySipListner.notifiedContacts.get(i).toString(),userProfile.getHost()));
		 NameAddress fromAddress = new NameAddress(new SipURL(userProfile.getUserName(), userProfile.getHost()));
			Message notifyMsg = MessageFactory.createRequest(sipProvider, "NOTIFY", toAddress, fromAddress, null);
			notifyMsg.addHeader(new Header("Event", "offline"),false);
		
			if(sipProvider != null){
				sipProvider.sendMessage(notifyMsg);
			}
		
	}

	}
	public void setOpcode(Message message) {
		// Adds an opcode header holding the profile's op code to the given message.
		Header header = new Header("opcode", userProfile.getOpCode());
		message.addHeader(header, false);
	}
}

/*
 * Sends opcode-fetch SIP MESSAGE requests and handles the MESSAGE traffic the provider delivers.
 * sendIMMsg addresses the primary fetch server and, after a timeout there, the backup, with
 * first_ip recording which one was tried. Each transaction outcome is handed to a
 * SipTransReceiver, which is a new StartActivity instance. Incoming MESSAGE requests are answered
 * with 200 OK and logged once per Call-ID.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;
import android.util.Log;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SipTransReceiver;
import com.selsafen.ui2.StartActivity;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Transaction listener for send the ip request to server for ip
 *
 */
public class MessageSipListner implements SipProviderListener,TransactionClientListener {

	public static String GCM_AND_URl = "gcm_and_url";
	String sip_IP = null;
	/**
	 * True only while a request to the primary server is outstanding; sendIMMsg toggles it and
	 * every success or failure response clears it, so the next send starts with the primary again.
	 */
	boolean first_ip = false;
	SipTransReceiver sendTransResponce = new StartActivity();
	SipEngine sipEngine = null;
	SipProvider sipProvider;

	private NameAddress fromAddress = null;

	UserProfile userProfile = null;
	SharedPreferences sharedPreferences = null;
	/**
	 * Call-ID of the last MESSAGE handled, compared against each new one to skip a repeat.
	 */
	String oldCallid = "";

	public static boolean isReceived = false;

	
	/**
	 * Initialization
	 * 
	 * @param sipEngine
	 * @param provider
	 */
	public MessageSipListner(SipEngine sipEngine, SipProvider provider) {
		this.sipEngine = sipEngine;
		this.sipProvider = provider;

		// Fixed sender identity for every request this listener sends, independent of the user
		// profile.
		fromAddress = new NameAddress("opcode" + "@" + "voip.example");

	}

	@Override
	public void onReceivedMessage(SipProvider sip_provider, Message message) {

		if (message.getFirstLine().indexOf("MESSAGE") != -1){
			
			// The 200 OK goes out before the duplicate check, so a repeated MESSAGE is still
			// acknowledged but not logged again.
			Message notifyMsg = MessageFactory.createResponse(message, 200,
					"OK", message.getToHeader().getNameAddress());
			sip_provider.sendMessage(notifyMsg);
			// A message is skipped when the previous Call-ID ends with this one, which includes an
			// identical Call-ID.
			if (!oldCallid.endsWith(message.getCallIdHeader().getCallId())) {
				if (message.getBody() != null) {
					Log.d("Message Listener", message.getBody());

					if (sipEngine != null) {
						
						callLogHelper = new CallLogHelper(sipEngine);
					}
					
				}
				
			}
			oldCallid = message.getCallIdHeader().getCallId();
			
			
		}else{
			// Anything without MESSAGE in its first line is only logged.
			Log.e("MESSAGE RECEIVED", "Message 200 OK  received");
		}

		
		
	}

	CallLogHelper callLogHelper;

	@Override
	public void onTransProvisionalResponse(TransactionClient tc,
			Message resp) {
		Log.i("MessageListner", "onTransProvisionalResponse");
		try {
			sendTransResponce.onTransProvisionalResponse(tc, resp);
		} catch (Exception e) {
			Log.e("while startactivity transresponse", e.toString());
		}
	}

	@Override
	public void onTransSuccessResponse(TransactionClient tc,
			Message resp) {
		first_ip = false;

		// The five custom headers are logged before the transaction is terminated and the response
		// is forwarded.
		Log.i("Outbound ip", resp.getHeader("out").getValue());
		Log.i("Balance URL", resp.getHeader("bal").getValue());
		Log.i("Sip IP", resp.getHeader("si").getValue());
		Log.i("Header", resp.getHeader("hd").getValue());
		Log.i("Footer", resp.getHeader("ft").getValue());

		tc.terminate();
		
		try {
			sendTransResponce.onTransSuccessResponse(tc, resp);
		} catch (Exception e) {
			Log.e("while startactivity transresponse", e.toString());
		}

	}

	@Override
	public void onTransFailureResponse(TransactionClient tc,
			Message resp) {
		Log.e("MessageListner", "onTransFailureResponse");
		first_ip = false;

		try {
			sendTransResponce.onTransFailureResponse(tc, resp);
		} catch (Exception e1) {
			Log.e("while startactivity transresponse", e1.toString());
		}

	}

	/*
	 * After a timeout on the primary server the request is retried on the
	 * backup server; a timeout there is passed on to the receiver.
	 */
	@Override
	public void onTransTimeout(TransactionClient tc) {
		try {
		if(first_ip){
					// The retry uses SettingsActivity.fetch_opcode and the body opcode, not the
					// arguments of the request that timed out.
					sendIMMsg(SettingsActivity.fetch_opcode,"opcode");
					} 
					else {
						sendTransResponce.onTransTimeout(tc);
				
					}
		} catch (Exception e) {
			Log.e("while startactivity transresponse", e.toString());
		}

	}

	public void sendIMMsg(String callee, String message) {
		if(!first_ip){
			sip_IP=SettingsActivity.OPCODE_FETCH_IP;
			first_ip=true;
		}
		else{
			sip_IP=SettingsActivity.OPCODE_FETCH_IP_Backup;
			first_ip=false;
		}
		
		// Trace: the first send goes to OPCODE_FETCH_IP and sets first_ip; its timeout calls back
		// here, the retry goes to OPCODE_FETCH_IP_Backup and clears first_ip, so a second timeout
		// is forwarded instead of retried.
		NameAddress recipient = new NameAddress(new SipURL(callee, sip_IP));
		Message req = MessageFactory.createMessageRequest(sipProvider,
				recipient, fromAddress, "OPCODE", "text/plain", message);
		// Fixed client headers; unlike CallAgent.setOpcode no opcode header is added, and obver
		// carries a different value.
		Header mparam = new Header("mparam", "001:bbxxxx:16");
		Header obver = new Header("obver", "out0");
		Header os = new Header("os", "android");
		req.addHeader(mparam, false);
		req.addHeader(obver, false);
		req.addHeader(os, false);
		TransactionClient transactionClient = new TransactionClient(
				sipProvider, req, this);
		// Responses to this transaction, and its timeout, come back to this listener's onTrans
		// methods.
		transactionClient.request();
	}

}

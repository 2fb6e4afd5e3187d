/*
 * Answers incoming SUBSCRIBE requests. It replies 200 OK, sends a NOTIFY with a presence event
 * back to the subscriber through a client transaction, and marks the subscriber online in
 * SipEngine's phone book. Requests of other methods are ignored, and the transaction callbacks are
 * empty, so nothing acts on the NOTIFY's outcome.
 */
package com.selsafen.sip;

import android.util.Log;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SubesribeSipListner implements SipProviderListener,
		TransactionClientListener {

	SipEngine sipEngine = null;

	public SubesribeSipListner(SipEngine sipEngine, SipProvider sipProvider) {
		this.sipEngine = sipEngine;
	}

	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		/** Notify or Subscription */
		if (message.isSubscribe()) {
			Message notify200Msg = MessageFactory.createResponse(message, 200, "OK", message.getToHeader().getNameAddress());
			sip_provider.sendMessage(notify200Msg);
			// To and From are swapped relative to the SUBSCRIBE, so the NOTIFY goes to the
			// subscriber and comes from the address it subscribed to.
			Message notifyMsg = MessageFactory.createRequest(sip_provider,"NOTIFY", message.getFromHeader().getNameAddress(), message.getToHeader().getNameAddress(), null);
			notifyMsg.addHeader(new Header("Event", "presence"), false);
			TransactionClient tc = new TransactionClient(sip_provider, notifyMsg, this);
			tc.request();
			Log.d("Subscribe Linstener", "Notify Sent to : " + message.getFromHeader().getNameAddress().toString());
			if(SipEngine.getInstance() != null){
				// Unlike NotifySipListner, which passes only the user part, this passes the full
				// name address string to notifyStatus.
				SipEngine.getInstance().notifyStatus(message.getFromHeader().getNameAddress().toString(),"online");
			}
			
		}
	}

	
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	
	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
	}

	
	public void onTransFailureResponse(TransactionClient tc, Message resp) {
	}

	
	public void onTransTimeout(TransactionClient tc) {
	}
}

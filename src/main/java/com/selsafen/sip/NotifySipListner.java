/*
 * Handles incoming SIP requests that SipEngine routes here for NOTIFY. Each request is answered
 * with 200 OK, and its Event header then decides whether the sender's number is marked online or
 * offline through SipEngine's phone book update. Numbers seen with a presence event are kept in
 * the shared static list notifiedContacts, which RegisterAgent.notifyOffline later walks to send
 * each of them an offline NOTIFY.
 */
package com.selsafen.sip;

import android.util.Log;

import java.util.ArrayList;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class NotifySipListner implements SipProviderListener {

	SipEngine sipEngine = null;
	/**
	 * Static and shared across classes; holds sender user names without duplicates, and only
	 * presence events add to it.
	 */
	public static ArrayList notifiedContacts = new ArrayList();
	/**
	 * User part of the sender's address from the most recent request; every message overwrites it.
	 */
	public String phoneNo ="";
	
	public NotifySipListner(SipEngine sipEngine){
		this.sipEngine = sipEngine;
	}

	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		/** Notify or Subscription */
		
		Message notify200Msg = MessageFactory.createResponse(message, 200, "OK", message.getToHeader().getNameAddress());
		// The 200 OK is sent before any header is inspected, so requests with no Event header or
		// an unknown event are still acknowledged.
		sip_provider.sendMessage(notify200Msg);
		phoneNo=message.getFromHeader().getNameAddress().getAddress().getUserName();
		
		if(message.getEventHeader()!= null){
			
			if(message.getEventHeader().getEvent().toString().equals("presence")){
			
					
				SipEngine.getInstance().statusChange(2014);
				Log.e("PHONE NUMBER NOTIFIED IS:",phoneNo);
					if(SipEngine.getInstance() != null){
						SipEngine.getInstance().notifyStatus(phoneNo,"online");
					}
						
				// The duplicate check keeps each number once, so notifyOffline sends one offline
				// NOTIFY per contact.
				if (!notifiedContacts.contains(phoneNo))
					notifiedContacts.add(phoneNo);
				
				
			}else if(message.getEventHeader().getEvent().toString().equals("offline")){
				
				Log.e("OFFLINE CONTACT",phoneNo);
				// An offline event updates only numbers that earlier sent a presence event; other
				// senders are logged and ignored.
				if(notifiedContacts.contains(phoneNo)){
				SipEngine.getInstance().notifyStatus(phoneNo,"offline");
				}
				
				
			}
		}
	}

}

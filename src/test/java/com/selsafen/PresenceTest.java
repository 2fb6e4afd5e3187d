package com.selsafen;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class PresenceTest extends AppHarness {

	Peer peer;

	@After
	public void haltPeer() {
		if (peer != null)
			peer.halt();
	}

	/** Job 17: a MESSAGE from another user is answered 200 OK each time, and handled once per Call-ID. */
	@Test
	public void incomingMessage() {
		signIn("5544", "1001", "pass1001");
		peer = new Peer("1002");
		Message message = peer.request("MESSAGE", "1001", "one");
		assertEquals(200, peer.send(message));
		assertEquals(200, peer.send(new Message(message.toString())));
		assertEquals(200, peer.send(peer.request("MESSAGE", "1001", "two")));
		List<String> handled = new ArrayList<String>();
		waitFor("two handled", () -> {
			handled.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Message Listener"))
				handled.add(item.msg);
			return handled.contains("two");
		});
		assertEquals("[one, two]", handled.toString());
	}

	/** Job 18: NOTIFY presence and offline update phone_book; SUBSCRIBE is answered and notified; the app's SUBSCRIBE and MESSAGE. */
	@Test
	public void presence() throws Exception {
		MainActivity main = signIn("5544", "1001", "pass1001");
		new CallLogHelper(app).insertPhoneBook("Peer", "1002");
		peer = new Peer("1002");
		assertEquals(200, peer.send(peer.notify("1001", "presence")));
		waitFor("2014", () -> text(main, R.id.statusMsg).equals(SettingsPreferenceActivity.getMsg(2014)));
		waitFor("online", () -> "online".equals(status(app, "1002")));
		assertEquals(200, peer.send(peer.notify("1001", "offline")));
		waitFor("offline", () -> "offline".equals(status(app, "1002")));

		Message subscribe = MessageFactory.createSubscribeRequest(peer.sip, new SipURL("1001", "127.0.0.1"), peer.address("1001"),
				peer.address("1002"), null, "presence", null, null, null);
		assertEquals(200, peer.send(subscribe));
		assertEquals("presence", peer.next("NOTIFY").getEventHeader().getEvent());

		SipEngine.getInstance().getRegisterAgent().sendSubscribe("1002");
		subscribe = peer.next("SUBSCRIBE");
		assertEquals("presence", subscribe.getEventHeader().getEvent());
		assertEquals("1001", subscribe.getFromHeader().getNameAddress().getAddress().getUserName());
		SipEngine.getInstance().getRegisterAgent().sendIMMsg("1002", "hello");
		assertEquals("hello", peer.next("MESSAGE").getBody());
	}

	static String status(Context context, String number) {
		CallLogHelper book = new CallLogHelper(context);
		Cursor cursor = book.getPhoneBookList();
		String status = null;
		while (cursor.moveToNext())
			if (cursor.getString(cursor.getColumnIndex("phno")).equals(number))
				status = cursor.getString(cursor.getColumnIndex("status"));
		cursor.close();
		book.close();
		return status;
	}

	/** A second user agent of the stand-in SIP classes on 127.0.0.1, registered at the provider; it answers 200 OK. */
	static class Peer implements SipProviderListener, RegistrationClientListener, TransactionClientListener {
		final SipProvider sip = new SipProvider("127.0.0.1", 0);
		final String user;
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		final BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
		final RegistrationClient registration;

		Peer(String user) {
			this.user = user;
			for (String method : new String[] { "MESSAGE", "SUBSCRIBE", "NOTIFY" })
				sip.addSelectiveListener(new MethodId(method), this);
			registration = new RegistrationClient(sip, new SipURL("127.0.0.1", 5060), address(user), address(user), user,
					"127.0.0.1", "pass" + user, this);
			registration.setOpcode("5544");
			registration.loopRegister(3600, 3600);
			assertEquals(200, answer());
		}

		NameAddress address(String who) {
			return new NameAddress(new SipURL(who, "127.0.0.1"));
		}

		Message request(String method, String to, String body) {
			return MessageFactory.createRequest(sip, method, address(to), address(user), body);
		}

		Message notify(String to, String event) {
			Message notify = request("NOTIFY", to, null);
			notify.addHeader(new Header("Event", event), false);
			return notify;
		}

		/** Sends the request through the provider; its final answer's code, 0 on a timeout. */
		int send(Message request) {
			new TransactionClient(sip, request, this).request();
			return answer();
		}

		/** The next request of that method that reached this agent. */
		Message next(String method) throws InterruptedException {
			for (Message m; (m = received.poll(5, TimeUnit.SECONDS)) != null;)
				if (m.getMethod().equals(method))
					return m;
			throw new AssertionError("no " + method);
		}

		private int answer() {
			try {
				Integer code = answers.poll(5, TimeUnit.SECONDS);
				return code == null ? 0 : code;
			} catch (InterruptedException e) {
				return 0;
			}
		}

		void halt() {
			registration.halt();
			sip.halt();
		}

		public void onReceivedMessage(SipProvider provider, Message message) {
			provider.sendMessage(MessageFactory.createResponse(message, 200, "OK", null));
			received.add(message);
		}

		public void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result) {
			answers.add(200);
		}

		public void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result) {
			answers.add(0);
		}

		public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		}

		public void onTransSuccessResponse(TransactionClient tc, Message resp) {
			answers.add(resp.getStatusCode());
		}

		public void onTransFailureResponse(TransactionClient tc, Message resp) {
			answers.add(resp.getStatusCode());
		}

		public void onTransTimeout(TransactionClient tc) {
			answers.add(0);
		}
	}
}

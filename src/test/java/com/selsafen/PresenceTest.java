/*
 * Tests how the signed-in app (user 1001) handles MESSAGE, NOTIFY and SUBSCRIBE requests from a
 * far-end SIP peer registered as 1002, and how it sends its own. Each test signs in, opens a
 * FarEnd, waits for it to register, then checks response codes, log entries, phone_book rows or
 * the next request the far end receives. The far end is kept in a field so the @After method can
 * close it even when an assertion fails partway.
 */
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

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

public class PresenceTest extends AppHarness {

	FarEnd far;

	@After
	public void closeFarEnd() {
		// far stays null when signIn fails before the far end is created.
		if (far != null)
			far.close();
	}

	/** A MESSAGE from another user is answered 200 OK each time, and handled once per Call-ID. */
	@Test
	public void incomingMessage() throws Exception {
		signIn("5544", "1001", "pass1001");
		far = new FarEnd("1002");
		waitFor("far end registered", () -> far.registered);
		Message message = far.newRequest("MESSAGE", "1001", "one");
		assertEquals(200, far.send(message));
		// A copy parsed from the first message's text keeps its Call-ID, so it must get 200 again
		// but must not be handled a second time.
		assertEquals(200, far.send(new Message(message.toString())));
		assertEquals(200, far.send(far.newRequest("MESSAGE", "1001", "two")));
		List<String> handled = new ArrayList<String>();
		// The list is rebuilt on each poll, so when "two" (sent last) appears it holds exactly the
		// entries logged up to then.
		waitFor("two handled", () -> {
			handled.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Message Listener"))
				handled.add(item.msg);
			return handled.contains("two");
		});
		// Had the copy been handled, the list would read [one, one, two].
		assertEquals("[one, two]", handled.toString());
	}

	/** NOTIFY presence and offline update phone_book; SUBSCRIBE is answered and notified; the app's SUBSCRIBE and MESSAGE. */
	@Test
	public void presence() throws Exception {
		MainActivity main = signIn("5544", "1001", "pass1001");
		// The row for 1002 must exist before the NOTIFY; with no matching row, status returns null
		// and the waits below never succeed.
		new CallLogHelper(app).insertPhoneBook("Peer", "1002");
		far = new FarEnd("1002");
		waitFor("far end registered", () -> far.registered);
		assertEquals(200, far.send(far.newNotify("1001", "presence")));
		waitFor("2014", () -> text(main, R.id.statusMsg).equals(SettingsPreferenceActivity.getMsg(2014)));
		waitFor("online", () -> "online".equals(status(app, "1002")));
		assertEquals(200, far.send(far.newNotify("1001", "offline")));
		waitFor("offline", () -> "offline".equals(status(app, "1002")));

		// A SUBSCRIBE from 1002 to 1001 for the presence event, with no contact and no body.
		Message subscribe = MessageFactory.createSubscribeRequest(far.sip, FarEnd.address("1001").getAddress(), FarEnd.address("1001"),
				FarEnd.address("1002"), null, "presence", null, null, null);
		assertEquals(200, far.send(subscribe));
		assertEquals("presence", far.next("NOTIFY").getEventHeader().getEvent());

		// The reverse direction: the app's own SUBSCRIBE and MESSAGE must reach the far end from
		// user 1001.
		SipEngine.getInstance().getRegisterAgent().sendSubscribe("1002");
		subscribe = far.next("SUBSCRIBE");
		assertEquals("presence", subscribe.getEventHeader().getEvent());
		assertEquals("1001", subscribe.getFromHeader().getNameAddress().getAddress().getUserName());
		SipEngine.getInstance().getRegisterAgent().sendIMMsg("1002", "hello");
		assertEquals("hello", far.next("MESSAGE").getBody());
	}

	/**
	 * Scans every phone_book row and keeps the status of the last row whose phno equals the
	 * number, so duplicate rows give the last one's status and no match gives null; the cursor and
	 * helper are closed before returning.
	 */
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
}

/*
 * Checks the dial pad and the screens that feed numbers into it: typing at the cursor, delete and
 * clear, redial, call history, call records and the contact picker. History and records read call
 * log rows written by signInWithLog, including one row on another host that history must leave
 * out. Results come back to the main screen through the shadow's receiveResult.
 */
package com.selsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.ListCDR;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToneGenerator;

public class PadTest extends AppHarness {

	@Test
	public void padTypesAtTheCursorAndRedialsTheLastNumber() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		EditText number = main.findViewById(R.id.dailedNumber);
		click(main, R.id.num_one);
		click(main, R.id.num_two);
		// Moves the cursor between 1 and 2, so the next keys go there: "1*2", then "1*#2", then
		// the long-pressed zero's "+" gives "1*#+2".
		number.setSelection(1);
		click(main, R.id.num_star);
		click(main, R.id.num_hash);
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("1*#+2", number.getText().toString());
		// ToneGenerator codes: 1 and 2 for the digits, 10 for star and 11 for hash; any later tone
		// is not checked.
		int[] tones = { 1, 2, 10, 11 };
		for (int i = 0; i < 4; i++)
			assertEquals(tones[i], ShadowToneGenerator.getPlayedTones().get(i).type());

		number.setSelection(2);
		// With the cursor at 2, the character before it ("*") is deleted and the cursor steps back
		// to 1.
		click(main, R.id.backDelete);
		assertEquals("1#+2", number.getText().toString());
		assertEquals(1, number.getSelectionStart());
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", number.getText().toString());

		new CallLogHelper(app).insertContact("1003", "1", "1", "Unknown", "127.0.0.1");
		// Dial on an empty pad fills in the number just logged.
		click(main, R.id.phone_dial);
		assertEquals("1003", number.getText().toString());
	}

	@Test
	public void historyListsThisHostsCallsAndGivesOneBack() {
		MainActivity main = signInWithLog();
		click(main, R.id.call_his);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ListCallLogs history = Robolectric.buildActivity(ListCallLogs.class, started.intent).setup().get();
		ListView list = history.findViewById(R.id.list_view);
		// Two rows, not three: the call logged for another host is left out, and 1003, the last
		// one written, comes first.
		assertEquals(2, list.getCount());
		assertEquals("1003", row(list, 0, R.id.number));
		assertEquals("Alice", row(list, 1, R.id.name));
		// Picking a row finishes history with a result, which the test then passes to main itself.
		shadowOf(list).performItemClick(1);
		assertTrue(history.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("1002", text(main, R.id.dailedNumber));
	}

	@Test
	public void recordsShowHowOftenAndWhen() {
		MainActivity main = signInWithLog();
		click(main, R.id.cdr);
		ListCDR records = Robolectric.buildActivity(ListCDR.class, started(ListCDR.class)).setup().get();
		ListView list = records.findViewById(R.id.list_view);
		assertEquals(2, list.getCount());
		assertEquals("1002", row(list, 1, R.id.number));
		assertEquals("2", row(list, 1, R.id.call_sec));
		// Today's date plus hour and minute, so the row is stamped with the time it was written.
		assertTrue(row(list, 1, R.id.text).matches(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " \\d\\d:\\d\\d"));
	}

	@Test
	public void pickedContactsNumberGoesToThePad() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		main.getActionBar().getCustomView().findViewById(R.id.pho_contacts).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
		assertEquals("15550101003", text(main, R.id.dailedNumber));
	}

	/** Signs in; calls to 1002 (twice) and 1003 are logged on this host, one to 5555 on another. */
	MainActivity signInWithLog() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		// The host the app saved at sign-in; rows with this host count as calls from this host.
		String host = PreferenceManager.getDefaultSharedPreferences(app).getString(MainActivity.PREF_HOST, "");
		CallLogHelper log = new CallLogHelper(app);
		log.insertContact("1002", "1", "2", "Alice", host);
		log.insertContact("5555", "1", "1", "Unknown", "192.0.2.1");
		log.insertContact("1003", "1", "1", "Unknown", host);
		return main;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String row(ListView list, int position, int id) {
		// Asking the adapter with no recycled view gives each row as rendered, without scrolling
		// the list.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

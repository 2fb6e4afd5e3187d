package com.selsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.quatafen.voize.app.R;
import com.selsafen.ui2.Transaction;
import com.selsafen.utils.HTTP_Post;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TransactionTest extends AppHarness {

	/** The alerts for an empty account or amount, then a transfer answered with each of the server's messages. */
	@Test
	public void transfer() throws Exception {
		credentials("pass2001");
		Transaction transaction = start(Transaction.class, null);
		transfer(transaction, "", "1");
		assertEquals("Please enter Account Number !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		transfer(transaction, "1009", "");
		assertEquals("Please enter Amount !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Empty fields stop at the alert, so no request is made and no toast appears.
		assertEquals(0, ShadowToast.shownToastCount());

		assertEquals("Invalid Account", transfer(transaction, "9999", "1"));
		// 100 exceeds the balance of account 2001.
		assertEquals("Insufficient Balance In Master Pin", transfer(transaction, "1009", "100"));
		assertEquals("You are trying to transfer the amount yourself", transfer(transaction, "2001", "1"));
		assertEquals("Negative / 0 Value is  not allowed", transfer(transaction, "1009", "0"));
		assertEquals("Amount 1.25 transferred to 1009", transfer(transaction, "1009", "1.25"));
		assertEquals("18.75", balance("6677", "2001", "pass2001"));
		assertEquals("4.25", balance("5544", "1009", "pass1009"));
		// Changing only the stored password makes the already open screen fail, so the credentials
		// must be read on each transfer.
		credentials("wrong");
		assertEquals("Transaction Failed!", transfer(transaction, "1009", "1"));
	}

	private void credentials(String password) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Transaction.PREF_USERNAME, "2001")
				.putString(Transaction.PREF_PASSWORD, password).commit();
	}

	/** Types and taps transact; returns the toast that the answer brings, or null when there is none to wait for. */
	private String transfer(Transaction transaction, String account, String amount) {
		// The count is taken before tapping, so an answer whose text matches the previous toast
		// still counts as new.
		int toasts = ShadowToast.shownToastCount();
		type(transaction, R.id.to_acc_no, account);
		type(transaction, R.id.amt_transact, amount);
		transaction.findViewById(R.id.transactButton).performClick();
		// An empty field brings only an alert and no toast, so waiting here would never succeed.
		if (account.isEmpty() || amount.isEmpty())
			return null;
		waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String balance(String opcode, String user, String password) throws Exception {
		// The DEFAULT flag can insert line breaks, and the text may hold +, / and =, so the key is
		// URL-encoded before it goes into the query.
		String key = Base64.encodeToString(("{code:" + opcode + ",pin:'" + user + "',password:'" + password + "'}").getBytes(), Base64.DEFAULT);
		// The reply body is itself Base64 and decodes to the plain balance text, such as 18.75.
		return new String(Base64.decode(HTTP_Post.postData("http://127.0.0.1:8080/ophelper/Balance?key=" + URLEncoder.encode(key, "UTF-8"), null), Base64.DEFAULT));
	}
}

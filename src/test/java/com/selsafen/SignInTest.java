package com.selsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quatafen.voize.app.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.StartActivityWrapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppHarness {

	/** The alerts for empty fields, an unknown opcode, then a typed opcode that signs in, with auto-login. */
	@Test
	public void signInWithTypedOpcode() {
		StartActivity start = start(StartActivity.class, null);
		CheckBox showPassword = start.findViewById(R.id.showpassword);
		EditText password = start.findViewById(R.id.password);
		// The first click shows the password in plain text and the second restores the mask.
		showPassword.performClick();
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		showPassword.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		// The alerts come in a fixed order: credentials, then opcode, then display name. Each
		// alert is dismissed so that the next submit's dialog is the latest one.
		submitAlerts(start, "Please enter credentials !");
		type(start, R.id.username, "1001");
		type(start, R.id.password, "pass1001");
		submitAlerts(start, "Please enter opcode !");
		type(start, R.id.opTxt, "9999");
		submitAlerts(start, "Please enter display Name !");
		type(start, R.id.dispName, "Tester");
		start.findViewById(R.id.opButton).performClick();
		waitFor("Invalid opcode!", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));

		type(start, R.id.opTxt, "5544");
		((CheckBox) start.findViewById(R.id.autologin)).setChecked(true);
		start.findViewById(R.id.opButton).performClick();
		started(MainActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("127.0.0.1", prefs.getString(StartActivity.PREF_HOST, null));
		assertEquals("5060", prefs.getString(StartActivity.PREF_PORT, null));
		assertEquals("127.0.0.1", prefs.getString(StartActivity.OUTBOUND_HOST, null));
		assertEquals("5060", prefs.getString(StartActivity.OUTBOUND_PORT, null));
		assertEquals("Welcome to the test operator", prefs.getString(StartActivity.HEADER_TEXT, null));
		assertEquals("Test operator: calls to every country at low rates", prefs.getString(StartActivity.FOOTER_TEXT, null));
		assertEquals("http://127.0.0.1:8080/ophelper/Balance?", prefs.getString(StartActivity.BALANCEURL, null));

		// With auto-login saved, a new StartActivity goes straight to MainActivity and finishes
		// itself.
		StartActivity next = start(StartActivity.class, null);
		started(MainActivity.class);
		assertTrue(next.isFinishing());
	}

	private static void submitAlerts(StartActivity start, String message) {
		start.findViewById(R.id.opButton).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		alert.dismiss();
	}

	/** No answer at the opcode address: the same request goes to the backup address, then "Connection Timeout!". */
	@Test
	public void noAnswerTriesBackupThenTimesOut() throws Exception {
		// Both sockets receive on port 5060 but never answer, which makes the no-answer case;
		// try-with-resources closes them even when an assertion fails.
		try (DatagramSocket primary = new DatagramSocket(new InetSocketAddress("127.0.0.2", 5060));
				DatagramSocket backup = new DatagramSocket(new InetSocketAddress("127.0.0.3", 5060))) {
			SettingsActivity.OPCODE_FETCH_IP = "127.0.0.2";
			SettingsActivity.OPCODE_FETCH_IP_Backup = "127.0.0.3";
			signInOn(StartActivity.class, "5544", "1001", "pass1001");
			waitFor("Connection Timeout!", () -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
			// Each socket must hold a MESSAGE whose request line names opcode 5544 at that
			// socket's own address.
			assertTrue(received(primary).startsWith("MESSAGE sip:5544@127.0.0.2"));
			assertTrue(received(backup).startsWith("MESSAGE sip:5544@127.0.0.3"));
		}
	}

	private static String received(DatagramSocket socket) throws Exception {
		// A 65535-byte buffer fits any UDP payload, and the 100 ms timeout makes a missing packet
		// fail the test with an exception instead of blocking.
		DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		socket.setSoTimeout(100);
		socket.receive(packet);
		// Only the received length is decoded, not the whole buffer.
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	/** StartActivityWrapper hides the opcode field and signs in with the manifest's opcode 5544. */
	@Test
	public void signInWithManifestOpcode() {
		StartActivityWrapper wrapper = signInOn(StartActivityWrapper.class, null, "1001", "pass1001");
		// With a null opcode, signInOn typed nothing into opTxt, and the field is hidden.
		assertEquals(View.GONE, wrapper.findViewById(R.id.opTxt).getVisibility());
		started(MainActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("5544", prefs.getString(StartActivity.OPCODE, null));
		assertEquals("Welcome to the test operator", prefs.getString(StartActivity.HEADER_TEXT, null));
	}

	private <T extends StartActivity> T signInOn(Class<T> activity, String opcode, String user, String password) {
		T start = start(activity, null);
		if (opcode != null)
			type(start, R.id.opTxt, opcode);
		type(start, R.id.username, user);
		type(start, R.id.password, password);
		type(start, R.id.dispName, "Tester");
		start.findViewById(R.id.opButton).performClick();
		return start;
	}
}

package com.selsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.quatafen.voize.app.R;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationTest extends AppHarness {

	/** MainActivity registers through SipEngine: the online icon and "Online". */
	@Test
	public void registersOnline() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		// The drawable is compared by the resource it was created from, so this holds only when
		// the icon was set from R.drawable.online.
		assertEquals(R.drawable.online, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertTrue(RegisterAgent.registrationStatus);
	}

	/** Refusals that stay on the main screen: 520 and 522 with their dialogs, 403 and 404 as 403. */
	@Test
	public void refusalsShowTheirStatus() {
		open("1004", "pass1004");
		alert("Please Contact Administrator").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(StartActivity.class);
		// The default is true, so this passes only if the key was actually written as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MainActivity.AUTO_LOGIN, true));
		open("1006", "pass1006");
		// The call-limit dialog is only checked, not pressed; the next open tears the engine down
		// anyway.
		alert("Call Limit Exceed!");
		MainActivity main = open("1001", "wrong");
		waitFor("403", () -> text(main, R.id.statusMsg).equals(SettingsPreferenceActivity.getMsg(403)));
		MainActivity unknown = open("1999", "pass1999");
		// The unknown user gets 404, but the app shows the same text as for 403, so the expected
		// text is getMsg(403).
		waitFor("404", () -> text(unknown, R.id.statusMsg).equals(SettingsPreferenceActivity.getMsg(403)));
	}

	/** 521 and no answer go back to sign-in, which submits again by itself. */
	@Test
	public void resetAndTimeoutGoBackToSignIn() {
		open("1005", "pass1005");
		Intent back = started(StartActivity.class);
		// The 521 answer sends the app back to sign-in, marked with change_In_Server.
		assertTrue(back.getBooleanExtra("change_In_Server", false));
		// Started with that intent, StartActivity submits by itself: after idling the main looper
		// 700 ms, MainActivity starts without any click.
		start(StartActivity.class, back);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		started(MainActivity.class);
		tearDownHost();

		Intent intent = submit("5544", "1001", "pass1001");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StartActivity.PREF_HOST, "127.0.0.2")
				.putString(StartActivity.OUTBOUND_HOST, "127.0.0.2").commit();
		MainActivity main = start(MainActivity.class, intent);
		waitFor("2019", () -> text(main, R.id.statusMsg).equals(SettingsPreferenceActivity.getMsg(2019)));
		assertTrue(started(StartActivity.class).getBooleanExtra("Request_Timeout", false));
	}

	/** Every status code the code sends has a text; the texts that block calls name no other status. */
	@Test
	public void statusTexts() {
		int[] sent = { 403, 1000, 2002, 2003, 2004, 2005, 2007, 2008, 2009, 2010, 2011, 2012, 2014, 2016, 2017, 2018, 2019 };
		for (int code : sent)
			assertNotNull(code + "", SettingsPreferenceActivity.getMsg(code));
		// Each blocking text must differ from every other sent code's text; 1001 is not in sent
		// but is still checked as a blocking code.
		for (int blocking : new int[] { 403, 1001, 2018 })
			for (int code : sent)
				if (code != blocking)
					assertNotEquals(code + "", SettingsPreferenceActivity.getMsg(blocking), SettingsPreferenceActivity.getMsg(code));
	}

	/** Signs in on a fresh engine, and opens MainActivity without waiting for the registration. */
	private MainActivity open(String user, String password) {
		tearDownHost();
		return start(MainActivity.class, submit("5544", user, password));
	}

	private AlertDialog alert(String message) {
		// Waits until the latest dialog exists and carries exactly this message, so an earlier
		// dialog with another message does not satisfy it.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

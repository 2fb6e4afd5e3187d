/*
 * Drives the signed-in main screen with Robolectric. The tests cover the balance fetch and its
 * refresh after a call; the footer, header and action bar colour; the settings round trip that
 * registers again; and sign-out by menu and by Back. Each test begins with the harness sign-in.
 * signOut also uses a FarEnd to bring a contact online and to capture what the app sends while
 * signing out, and the @After hook closes it.
 */
package com.selsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppHarness {

	/**
	 * Only signOut creates one; the other tests leave it null for closeFarEnd.
	 */
	FarEnd far;

	/** The balance from the balance address on resume, and again after a call ends. */
	@Test
	public void balance() throws Exception {
		MainActivity main = signIn("5544", "1001", "pass1001");
		// This first balance comes from the address the harness provides, before the test points
		// the app at its own server.
		waitFor("balance", () -> text(main, R.id.balance).equals("$ 12.50"));
		// a balance address that answers 7 when the key comes in the body and not in the address
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler returns a non-empty body only when the request has no query string and its
		// body starts with "key=". Any other way of passing the key therefore yields an empty
		// answer instead of the expected balance.
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean body = new String(exchange.getRequestBody().readAllBytes()).startsWith("key=");
			// Both a null and an empty query pass, since the configured address ends in a bare
			// "?".
			byte[] answer = ((query == null || query.isEmpty()) && body ? "Nw==" : "").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// commit() writes synchronously, so the next fetch already reads the new address.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(MainActivity.BALANCEURL, "http://127.0.0.1:" + server.getAddress().getPort() + "/ophelper/Balance?").commit();
		// Ending a call clears the balance at once, as the next line checks, and then fetches it
		// again.
		main.onCallEnd(null);
		assertEquals("", text(main, R.id.balance));
		waitFor("balance after the call", () -> text(main, R.id.balance).equals("$ 7"));
		server.stop(0);

		// after the call each status is handled once
		int shown = ShadowDialog.getShownDialogs().size();
		// The status code is used exactly as the app receives it. The dialog count taken just
		// before shows that it adds exactly one dialog.
		app.sendBroadcast(new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER).putExtra("status", 2017));
		// Idling the main looper delivers the broadcast before the count is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/** The footer from the server (the saved one when it fails), the header on the bar, the bar's colour. */
	@Test
	public void footerHeaderAndColour() {
		Intent intent = submit("5544", "1001", "pass1001");
		// The footer is saved before the screen starts, so the first screen has to replace it with
		// the fetched one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StartActivity.FOOTER_TEXT, "Saved footer").commit();
		MainActivity main = start(MainActivity.class, intent);
		waitFor("footer", () -> text(main, R.id.footer_txt).equals("Test operator: calls to every country at low rates"));
		Button header = main.getActionBar().getCustomView().findViewById(R.id.logo1);
		assertEquals("Welcome to the test operator", header.getText().toString());
		// The action bar container is a framework view found by name; its colour sits in a private
		// field, which is read by reflection.
		View bar = main.getWindow().getDecorView().findViewById(main.getResources().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());

		// Pointing the opcode fetch at another loopback address makes it fail, so the second
		// screen has to show the footer saved earlier.
		SettingsActivity.OPCODE_FETCH_IP = "127.0.0.2";
		MainActivity again = start(MainActivity.class, intent);
		waitFor("saved footer", () -> text(again, R.id.footer_txt).equals("Saved footer"));
	}

	/** The settings menu item opens the settings screen; coming back registers again. */
	@Test
	public void settingsReRegister() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
		// Acting through the window's options panel takes the same path as tapping the menu item.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0);
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsPreferenceActivity.class.getName(), settings.intent.getComponent().getClassName());
		SettingsPreferenceActivity screen = Robolectric.buildActivity(SettingsPreferenceActivity.class, settings.intent).setup().get();
		assertEquals(5, screen.getPreferenceScreen().getPreferenceCount());

		// Emptying the status first means the wait below can only pass once registration reports
		// Online again.
		type(main, R.id.statusMsg, "");
		// Returning RESULT_OK from settings is what starts the new registration.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
		waitFor("registered again", () -> text(main, R.id.statusMsg).equals("Online"));
	}

	/** Sign out by the menu (auto-login off), and by Back: Expires 0, NOTIFY offline, contacts offline. */
	@Test
	public void signOut() throws Exception {
		MainActivity main = signIn("5544", "1001", "pass1001");
		// Set to true first, so the read below, whose default is also true, can only give false if
		// sign-out wrote it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.AUTO_LOGIN, true).commit();
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_signout, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(StartActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MainActivity.AUTO_LOGIN, true));
		tearDownHost();

		MainActivity again = signIn("5544", "1001", "pass1001");
		CallLogHelper book = new CallLogHelper(app);
		book.insertPhoneBook("Peer", "1002");
		book.insertPhoneBook("Other", "1003");
		// 1003 goes online directly in the database, and 1002 through a presence NOTIFY from the
		// far end, so both paths are checked for going offline.
		book.updatePhoneBookContact("1003", "online");
		far = new FarEnd("1002");
		waitFor("far end registered", () -> far.registered);
		// A 200 means the NOTIFY reached the app and was answered.
		assertEquals(200, far.send(far.newNotify("1001", "presence")));
		waitFor("online", () -> "online".equals(PresenceTest.status(app, "1002")));
		again.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Signout", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// next() returns the first NOTIFY the far end has received since its cursor; its Event
		// header must read offline.
		assertEquals("offline", far.next("NOTIFY").getEventHeader().getEvent());
		// Unregistering happens in the background, so the test retries until a MESSAGE to 1001
		// comes back 404.
		waitFor("unregistered", () -> far.send(far.newRequest("MESSAGE", "1001", "hi")) == 404);
		waitFor("contacts offline", () -> "offline".equals(PresenceTest.status(app, "1002")) && "offline".equals(PresenceTest.status(app, "1003")));
		waitFor("finished", again::isFinishing);
	}

	@After
	public void closeFarEnd() {
		// Closing stops the far end's registration and sockets, which ends its RTP loops before
		// the next test.
		if (far != null)
			far.close();
	}
}

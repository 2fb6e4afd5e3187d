package com.selsafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.quatafen.voize.app.R;
import com.selsafen.sip.NotifySipListner;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.Transaction;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zoolu.sip.transaction.TransactionClient;

import host.ContactsProvider;
import provider.ProviderServer;

/**
 * The host around the app: the provider stand-in on 127.0.0.1 with the app's server addresses pointed at it, the
 * contacts provider, a ringtone, a microphone that speaks a tone in real time, and the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// Started before any activity reads the server addresses.
		ProviderServer.start();
		// These statics outlive the test and keep every request on the loopback.
		SettingsActivity.OPCODE_FETCH_IP = "127.0.0.1";
		SettingsActivity.OPCODE_FETCH_IP_Backup = "127.0.0.1";
		Transaction.TRANSFER_URL = "http://127.0.0.1:8080/transferamount";
		// A 2 s transaction timeout keeps timeout paths well inside the 15 s waits.
		TransactionClient.TIMEOUT = 2000;
		// Contacts are served under the authority the app queries, com.android.contacts.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// 60000 ms long with no preparation delay, so the ringtone plays through a whole ringing
		// test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts across reads, so the tone runs on without a jump between buffers.
			long sample = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++)
					data[offset + i] = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 8000));
				try {
					// 8 samples per millisecond at 8000 Hz, so 160 samples sleep 20 ms and the
					// microphone delivers in real time.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	@After
	public void tearDownHost() {
		SipEngine engine = SipEngine.getInstance();
		if (engine != null) {
			// Media and registration stop before settle(), and the engine halts only after it.
			if (engine.getCallAgent() != null)
				engine.getCallAgent().stopMedia();
			if (engine.getRegisterAgent() != null)
				engine.getRegisterAgent().halt();
			settle();
			engine.halt();
		}
		// Statics outlive the test, so each goes back to its starting value.
		RegisterAgent.registrationStatus = false;
		NotifySipListner.notifiedContacts.clear();
		MainActivity.fromIncommingAct = "1";
		RtpPlayer.isMicOn = true;
	}

	/**
	 * Waits, up to 6 s, until no request is in flight and no delayed step of MainActivity (sign-out, exit) is left, so
	 * that none of them ends in the next test: a REGISTER cut off by the halt would time out there, and the exit that
	 * its status starts would halt that test's engine.
	 */
	static void settle() {
		long end = System.currentTimeMillis() + 6000;
		// Two quiet polls in a row, at least 50 ms apart, are needed, since one gap between steps
		// proves nothing; after 6 s it returns even if busy.
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				busy |= thread.getKey().getName().startsWith("TransactionClient") || Arrays.stream(thread.getValue())
						.anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"));
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Does the host's part that Robolectric leaves out: creates each service that the app started. */
	protected void serveServices() {
		Intent intent;
		// Robolectric only records startService; each intent is built here, with flags 0 and start
		// id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(SipEngine.class, intent).create().startCommand(0, 1);
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() runs create, start, postCreate, resume and makes the window visible.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		serveServices();
		return started;
	}

	/** Runs the main looper until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// fail throws, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Runs queued main-looper tasks so that posts from other threads reach the UI.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Waits for the app to start an activity of that class, and returns its intent. */
	protected Intent started(Class<?> activity) {
		Intent[] next = new Intent[1];
		waitFor(activity.getSimpleName(), () -> {
			// Each call takes the next intent off the queue, so intents for other activities are
			// dropped while waiting.
			next[0] = shadowOf(app).getNextStartedActivity();
			return next[0] != null && next[0].getComponent().getClassName().equals(activity.getName());
		});
		return next[0];
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Signs in on the launcher with an opcode, and opens MainActivity as the app asks, registered. */
	protected MainActivity signIn(String opcode, String user, String password) {
		MainActivity main = start(MainActivity.class, submit(opcode, user, password));
		// "Online" is the text of status 1000.
		waitFor("registration", () -> text(main, R.id.statusMsg).equals("Online"));
		return main;
	}

	/** Signs in on the launcher with an opcode, and returns the intent of the MainActivity that the app asks for. */
	protected Intent submit(String opcode, String user, String password) {
		// A null intent launches it as from the launcher.
		StartActivity startActivity = start(StartActivity.class, null);
		type(startActivity, R.id.opTxt, opcode);
		type(startActivity, R.id.username, user);
		type(startActivity, R.id.password, password);
		type(startActivity, R.id.dispName, "Tester");
		startActivity.findViewById(R.id.opButton).performClick();
		return started(MainActivity.class);
	}
}

package com.selsafen;

import static com.selsafen.PadTest.click;
import static com.selsafen.ui2.SettingsPreferenceActivity.getMsg;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

import host.HostShadows;

/** Calls between the app (1001) and a far end (1002) through the provider stand-in. */
public class CallTest extends AppHarness {

	FarEnd far;
	/**
	 * Every status code broadcast during the test, in arrival order, with -1 for a broadcast that
	 * has no status extra.
	 */
	final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	MediaPlayer ringer;
	IntentForResult incoming;

	@Before
	public void recordStatuses() {
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("status", -1));
			}
		}, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));
		// Each new MediaPlayer replaces ringer, so ringer is always the latest one created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ringer = player);
		HostShadows.played();
	}

	@After
	public void closeFarEnd() {
		// Every test signs in through signInAs, so far is set by the time this runs.
		far.close();
	}

	/**
	 * The short is widened to int before Math.abs, so -32768 gives 32768 rather than a negative
	 * peak.
	 */
	static int peak(short[] samples) {
		int peak = 0;
		for (short s : samples)
			peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	MainActivity signInAs(String user) throws Exception {
		far = new FarEnd("1002");
		// The password is derived from the user name, so user 1001 signs in with pass1001 under
		// opcode 5544.
		MainActivity main = signIn("5544", user, "pass" + user);
		waitFor("far end registered", () -> far.registered);
		return main;
	}

	MainActivity dial(String user) throws Exception {
		MainActivity main = signInAs(user);
		type(main, R.id.dailedNumber, "1002");
		click(main, R.id.phone_dial);
		return main;
	}

	MainActivity connect() throws Exception {
		MainActivity main = dial("1001");
		waitFor("ringing", () -> text(main, R.id.statusMsg).equals(getMsg(2009)));
		far.answer();
		waitFor("connected", () -> text(main, R.id.statusMsg).equals(getMsg(2008)));
		return main;
	}

	/** Waits for the far end's 180 and the incoming-call screen that MainActivity starts, and opens it. */
	IncomingCallActivity ringing(MainActivity main) {
		// remove() is true only once "ringing" has been recorded, and it consumes the entry, so a
		// second incoming call in the same test waits for a fresh 180.
		waitFor("180 at the far end", () -> far.events.remove("ringing"));
		// Each started activity is consumed as it is read, so starts of other classes are skipped
		// until the IncomingCallActivity one arrives.
		waitFor("incoming-call screen", () -> (incoming = shadowOf(main).getNextStartedActivityForResult()) != null
				&& incoming.intent.getComponent().getClassName().equals(IncomingCallActivity.class.getName()));
		assertTrue(statuses.contains(2011));
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, incoming.intent).setup().get();
		assertEquals("1002", text(screen, R.id.incommingCallNumber));
		assertTrue(ringer.isPlaying());
		return screen;
	}

	/** Hands the screen's result to MainActivity, as Android does. */
	void result(MainActivity main, IncomingCallActivity screen) {
		// Passing the intent that started the screen lets the shadow find the request code, so
		// MainActivity's onActivityResult sees that request.
		shadowOf(main).receiveResult(incoming.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	void assertAudioBothWays() throws Exception {
		// More than 50 packets is taken as over a second of audio, which means 20 ms per packet.
		// The extra 300 ms lets playback catch up.
		waitFor("a second of audio", () -> far.packets.size() > 50);
		Thread.sleep(300);
		// The microphone tone peaks at 8000, so the far end must hear about 8000 after mu-law
		// coding, within 300.
		assertEquals(8000, peak(far.heard()), 300);
		assertEquals(12000, peak(HostShadows.played()), 400);
	}

	static void assertIcon(int drawable, View button) {
		assertEquals(drawable, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void outgoingCallRingsConnectsAndCarriesAudioBothWays() throws Exception {
		MainActivity main = dial("1001");
		assertEquals("Alice\n1002", text(main, R.id.phno));
		// The dialed number is logged at once, together with the contact name the contacts
		// provider gives for 1002.
		Cursor log = new CallLogHelper(app).getfirst_Contact();
		log.moveToFirst();
		assertEquals("1002 Alice", log.getString(log.getColumnIndex("contact_id")) + " " + log.getString(log.getColumnIndex("contactName")));

		waitFor("ringing", () -> text(main, R.id.statusMsg).equals(getMsg(2009)));
		Message invite = far.request("INVITE");
		assertEquals("5544", invite.getHeader("opcode").getValue());
		assertTrue(invite.getHeader("Via").getValue().contains("127.0.0.1:5060"));
		// The offer must list payload types 0, 3 and 101, with 101 mapped to telephone-event at
		// 8000 Hz.
		assertTrue(invite.getBody().matches("(?s).*m=audio \\d+ RTP/AVP 0 3 101\r\n.*a=rtpmap:101 telephone-event/8000.*"));

		// a 183 without SDP first; the audio then runs on the port that the INVITE offered
		far.sip.sendMessage(MessageFactory.createResponse(invite, 183, "Session Progress", null));
		waitFor("183", () -> statuses.contains(2012));
		far.answer();
		waitFor("connected", () -> text(main, R.id.statusMsg).equals(getMsg(2008)));
		waitFor("ACK", () -> far.request("ACK") != null);
		// the window shows the in-call screen, so that its timer runs
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Advancing the main looper by 2.5 s of virtual time shows two whole seconds on the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("00:02", text(main, R.id.callTimer));
		assertAudioBothWays();
		assertEquals(new SessionDescriptor(invite.getBody()).getMediaDescriptor("audio").getMedia().getPort(), far.peer.getPort());
	}

	@Test
	public void inCallControlsMuteSpeakerBluetoothDtmfAndEnd() throws Exception {
		MainActivity main = connect();
		waitFor("audio", () -> far.packets.size() > 10);
		click(main, R.id.call_mute);
		assertIcon(R.drawable.muted, main.findViewById(R.id.call_mute));
		// Mute is checked by counting packets: 400 ms lets packets already sent arrive, and then
		// no new packet may arrive for 600 ms.
		Thread.sleep(400);
		int sent = far.packets.size();
		Thread.sleep(600);
		assertEquals(sent, far.packets.size());
		click(main, R.id.call_mute);
		waitFor("sending again", () -> far.packets.size() > sent);

		AudioManager audio = app.getSystemService(AudioManager.class);
		click(main, R.id.call_loud);
		// The speaker button toggles the system speakerphone and swaps its icon each time.
		assertTrue(audio.isSpeakerphoneOn());
		assertIcon(R.drawable.speakerloud, main.findViewById(R.id.call_loud));
		click(main, R.id.call_loud);
		assertFalse(audio.isSpeakerphoneOn());
		assertIcon(R.drawable.speaker, main.findViewById(R.id.call_loud));

		click(main, R.id.call_bluetooth);
		assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());

		View pad = main.findViewById(R.id.dtmf_Num_layout);
		click(main, R.id.show_dtmf);
		assertEquals(View.VISIBLE, pad.getVisibility());
		click(main, R.id.num_five);
		// Pressing key 5 must send a SIP INFO whose body carries Signal=5.
		waitFor("INFO", () -> far.request("INFO") != null);
		assertTrue(far.request("INFO").getBody().contains("Signal=5"));
		click(main, R.id.show_dtmf);
		assertEquals(View.INVISIBLE, pad.getVisibility());

		click(main, R.id.phone_end);
		waitFor("BYE", () -> far.events.contains("bye"));
		// Ending the call brings back the layout that has the dial button.
		assertNotNull(main.findViewById(R.id.phone_dial));
	}

	@Test
	public void volumeBoosterSavesItsBoxesAndBarsAndBoostsTheAudio() throws Exception {
		MainActivity main = connect();
		click(main, R.id.show_seek);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar mic = dialog.findViewById(R.id.seek_volume), speaker = dialog.findViewById(R.id.seek_spk_volume);
		// The mic bar starts disabled, and ticking each box enables its bar.
		assertFalse(mic.isEnabled());
		dialog.findViewById(R.id.checkbox_MicBooster).performClick();
		dialog.findViewById(R.id.checkbox_SpkBooster).performClick();
		assertTrue(mic.isEnabled() && speaker.isEnabled());
		for (SeekBar bar : new SeekBar[] { mic, speaker }) {
			// Start and stop tracking wrap setProgress the way a drag would, and the values they
			// save are read back below.
			SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
			listener.onStartTrackingTouch(bar);
			bar.setProgress(bar == mic ? 1000 : 500);
			listener.onStopTrackingTouch(bar);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The four values are compared as one string, so a failure shows all of them at once.
		assertEquals("true true 1000 500", prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false) + " "
				+ prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false) + " " + prefs.getString(SettingsActivity.MIC_VOLUME, "")
				+ " " + prefs.getString(SettingsActivity.SPK_VOLUME, ""));

		// the microphone's tone goes out twice as loud, the far end's is played 1.5 times as loud
		Thread.sleep(500);
		// Clearing after 500 ms drops what was captured before the new levels took effect.
		far.packets.clear();
		HostShadows.played();
		Thread.sleep(1000);
		// Twice the 8000 tone is 16000; below, 1.5 times the 12000 played level is 18000.
		assertEquals(16000, peak(far.heard()), 600);
		assertEquals(18000, peak(HostShadows.played()), 600);
	}

	@Test
	public void farEndHangsUpAndTheStatusReturnsOnline() throws Exception {
		MainActivity main = connect();
		far.hangup();
		waitFor("the pad", () -> main.findViewById(R.id.phone_dial) != null);
		// 2004 is the status for a call ended by the other side, after which the status line must
		// return to Online (1000).
		assertTrue(statuses.contains(2004));
		waitFor("online again", () -> text(main, R.id.statusMsg).equals(getMsg(1000)));
	}

	@Test
	public void refusedCallsEndWithTheirStatus() throws Exception {
		MainActivity main = dial("1001");
		waitFor("INVITE", () -> far.call != null);
		far.refuse();
		waitFor("refused", () -> statuses.contains(2007) && main.findViewById(R.id.phone_dial) != null);

		// the provider refuses calls of these users
		String[] alerts = { "Please Contact Administrator", "Call Limit Exceed!", "Cannot reach Server ! Please wait..." };
		// Users 1007, 1008 and 1009 in turn must give statuses 2016, 2017 and 2018, each together
		// with 2007 and with the alert text at the same index.
		for (int i = 0; i < 3; i++) {
			// The previous far end is closed first because dial() makes a new FarEnd for 1002 each
			// time.
			far.close();
			statuses.clear();
			dial("100" + (7 + i));
			int code = 2016 + i;
			waitFor("status " + code, () -> statuses.contains(code));
			assertTrue(statuses.contains(2007));
			assertEquals(alerts[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void incomingCallRingsAndIsAcceptedWithAudio() throws Exception {
		MainActivity main = signInAs("1001");
		far.call("1001");
		IncomingCallActivity screen = ringing(main);
		click(screen, R.id.call_accept);
		assertFalse(ringer.isPlaying());
		// MainActivity is paused before the result and resumed after it, following Android's order
		// for onActivityResult. The checks then read the dial row it shows and the caller's number
		// it fills in.
		new Instrumentation().callActivityOnPause(main);
		result(main, screen);
		new Instrumentation().callActivityOnResume(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
		assertEquals("1002", text(main, R.id.dailedNumber));
		waitFor("200 OK at the far end", () -> far.events.contains("accepted"));
		assertAudioBothWays();
	}

	@Test
	public void incomingCallRejectedOrCancelled() throws Exception {
		MainActivity main = signInAs("1001");
		far.call("1001");
		IncomingCallActivity screen = ringing(main);
		click(screen, R.id.call_reject);
		result(main, screen);
		// Rejecting must reach the far end as a refusal with reason Decline, and the app then
		// reports 2002.
		waitFor("refusal at the far end", () -> far.events.contains("refused Decline"));
		waitFor("the app done with the call", () -> statuses.contains(2002));

		far.call("1001");
		screen = ringing(main);
		// Hanging up before an answer must produce 2005, finish the screen and stop the ringer.
		far.hangup();
		waitFor("cancelled", () -> statuses.contains(2005));
		assertTrue(screen.isFinishing());
		assertFalse(ringer.isPlaying());
	}

	@Test
	public void phoneCallHangsUpTheVoipCall() throws Exception {
		connect();
		// A ringing cellular call, broadcast as a phone-state change, must make the app send BYE
		// to the far end.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_RINGING));
		waitFor("BYE at the far end", () -> far.events.contains("bye"));
	}
}

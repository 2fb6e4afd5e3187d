/*
 * Runs the dial pad and in-call screen of a SIP calling app inside one activity, swapping between
 * two layouts instead of starting a new screen for a call. onCreate reads stored preferences,
 * builds the action bar, creates a DTMF tone generator, starts the SIP engine and registers
 * mainReceiver, which turns status broadcasts into UI changes such as ending a call, starting the
 * timer, opening the incoming call screen or forcing sign-out. Key presses go through
 * numberOnClick and displayKey, which either edit the typed number or, while incallScreen is true,
 * send DTMF to the live call. onCallClick logs the number, switches to the in-call layout and
 * dials; onCallEnd hangs up and re-runs onCreate so every view reference, the receiver and the
 * tone generator are bound to the idle layout again. Balance and footer text are fetched over HTTP
 * on worker threads and applied back on the UI thread.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.HTTP_Post;
import com.selsafen.utils.ProximityServiceHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds both the idle and the in-call state; view fields such as statusMsg and callTimer are
 * re-fetched whenever setContentView swaps layouts, because the old references point at views that
 * are no longer shown.
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	/**
	 * Created in onCreate on the DTMF stream; onCallEnd releases it right before onCreate makes a
	 * new one, so only one generator is alive at a time.
	 */
	ToneGenerator toneGenerator = null;
	MainActivity activity = null;
	public static boolean isConnected = false;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult;
	 * settingBack_Click is also used as a request code, not as a flag.
	 */
	int REQ_CONTACT = 1, REQ_PHONE_BOOK = 5, REQ_CALLLOG = 4, REQ_INCOMING = 2, settingBack_Click = 3;
	public static int RESULT_ACCEPT = 1, RESULT_REJECT = 2;
	/**
	 * Rows of the idle layout that changeCallAttend toggles when an incoming call is attended.
	 */
	TableRow beforeCall, aftercall;
	Chronometer callTimer;
	EditText phoneNumber;
	TableLayout dtmf_number_layout;
	boolean autologin = false, bluetoothON = false;
	/**
	 * Set to the current instance on every onCreate; onBluetooth uses it as the Toast context.
	 */
	public static MainActivity mainActivity;
	SharedPreferences sharedPreferences = null;
	/**
	 * Application context kept statically so ProximityServiceHelper can be started and stopped
	 * from the receiver and from onCallEnd.
	 */
	public static Context mContext;

	/**
	 * Keys into the default SharedPreferences; the values read in onCreate, getBalance and
	 * setupActionBar come from these names, so renaming one loses the stored value.
	 */
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_PORT = "userName_port";
	public static String SWITCH_TYPE = "switch_type";
	public static String PREF_HOST = "user_host";
	public static String AUTO_LOGIN = "user_autologin";

	public static String OPTIMIZATION = "optimization";
	public static String FOOTER_TEXT = "footer_text";
	public static String PREF_BGCOLOR = "bgColor";
	public static String BALANCEURL = "balance_url";
	public static String HEADER_TEXT = "header_text";
	public static String PREF_SETTINGS = "settings";
	public static String Mic_Volume_Boost = "mic_vol_boost";
	/**
	 * onResume treats the value "2" as a request to switch to the attended-call rows, then resets
	 * it to "1" so the switch happens once per resume.
	 */
	public static String fromIncommingAct = "1";

	Dialog dialog = null;
	ImageView imageView1 = null;
	boolean opCodeBoolean = false;
	TextView marquee_footer;
	ProgressDialog progress = null;
	AudioManager am = null;
	Intent sipEngineBReceive = null;
	Intent service = null;
	/**
	 * Volume stream in effect when the activity started; the call-end and sign-out paths restore
	 * it after status broadcasts switched it to STREAM_VOICE_CALL.
	 */
	int volumControlStream;

	TextView statusMsg;
	Button header;
	TextView balance, footer;
	CallLogHelper callLogHelper;
	/**
	 * host and port are refilled by getBalance on a worker thread; host is later stored with each
	 * dialled number. enteredNumbers is a snapshot of the field taken just before backPressed
	 * runs.
	 */
	String host, port, enteredNumbers;
	/**
	 * When true, onCreateOptionsMenu shows the first menu item; read once per onCreate.
	 */
	boolean settings = false;
	String headerTxt = null, balanceURL = null;
	final CharSequence[] items = { "No Optimzation", "Optimization 1", "Optimization 2" };
	/**
	 * Cursor positions shared by the delete button listener, displayKey and backPressed; they are
	 * only meaningful right after being read from phoneNumber.
	 */
	int selectionCursorStart, selectionCursorEnd;

	protected void onCreate(Bundle savedInstanceState) {
		// Read before anything in this activity changes the stream; when onCallEnd re-enters
		// onCreate it has just restored the stream, so the value read here stays the original one.
		volumControlStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);
		// Registered on each onCreate; onCallEnd unregisters before calling onCreate again, so at
		// most one registration is active, and onDestroy unregisters on exit.
		registerReceiver(mainReceiver, new IntentFilter(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER));
		mainActivity = this;
		StartActivity.startActivity = getApplicationContext();
		setContentView(R.layout.activity_main);
		balance = (TextView) findViewById(R.id.balance);
		callLogHelper = new CallLogHelper(this);
		// permitAll turns off the StrictMode checks for this thread, so network or disk access on
		// the main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		activity = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The literal string "null" is treated the same as a missing value when the footer's
		// visibility is decided below.
		String footerTxt = sharedPreferences.getString(FOOTER_TEXT, null);
		balanceURL = sharedPreferences.getString(BALANCEURL, null);
		autologin = sharedPreferences.getBoolean(MainActivity.AUTO_LOGIN, false);
		opCodeBoolean = sharedPreferences.getBoolean(MainActivity.PREF_SEMIPLATINUM, false);
		headerTxt = sharedPreferences.getString(MainActivity.HEADER_TEXT, null);
		settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);
		marquee_footer = (TextView) findViewById(R.id.footer_txt);
		marquee_footer.setSelected(true);
		setupActionBar();
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		mContext = getApplicationContext();

		// Saves the device audio state so the sign-out and error paths can put it back with
		// AudioControl.restoreAudioState.
		AudioControl.backupAudioState();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		Log.e("VOLUME", "------> " + getVolumeControlStream());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		beforeCall = (TableRow) findViewById(R.id.beforeDialRow);
		aftercall = (TableRow) findViewById(R.id.afterDialRow);
		callTimer = (Chronometer) findViewById(R.id.callTimer);
		ImageButton zeroButton = (ImageButton) findViewById(R.id.num_zero);
		ImageButton lastButton = (ImageButton) findViewById(R.id.backDelete);

		phoneNumber = (EditText) findViewById(R.id.dailedNumber);
		// Prefills the field from the launching intent; with no extra the text is null and the
		// field stays empty. Because onCallEnd re-runs onCreate, the same extra is applied again
		// after every call.
		String phNo = getIntent().getStringExtra("PhoneNumber");
		phoneNumber.setText(phNo);
		statusMsg = (TextView) findViewById(R.id.statusMsg);
		// With readAgain false, defaults from setting_preference are written only the first time,
		// so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.setting_preference, false);
		// An engine start failure is swallowed so the dial pad still appears; later SipEngine
		// calls may then fail inside their own try blocks.
		try {
			SipEngine.getInstance().init();
		} catch (Exception e) {

		}
		// Cursor and text are captured here because backPressed works only from these fields, not
		// from the EditText directly.
		lastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectionCursorStart = phoneNumber.getSelectionStart();
				selectionCursorEnd = phoneNumber.getSelectionEnd();
				enteredNumbers = phoneNumber.getText().toString();
				backPressed();
			}
		});
		getFooter();
		// Long-pressing zero inserts "+", which displayKey adds without playing a tone.
		zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				displayKey("+");
				return true;
			}
		});

		lastButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				clearDisplay();
				return true;
			}
		});
		// The footer is shown only when stored text exists; getFooter runs in the background and
		// can still set the text later when its response arrives.
		if (footerTxt != null && !footerTxt.equals("null")) {
			marquee_footer.setVisibility(TextView.VISIBLE);
			marquee_footer.setSelected(true);
		} else {
			marquee_footer.setText("");
		}
	}

	/**
	 * Fetches footer text on a worker thread using the stored OPCODE value (empty when unset) as
	 * the query parameter. A non-empty trimmed response is shown; an empty response, an exception
	 * in the request or an exception while applying it all fall back to footer_fetch, which shows
	 * the cached FOOTER_TEXT.
	 */
	public void getFooter() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resp = HTTP_Post.postData("http://" + SettingsActivity.OPCODE_FETCH_IP + ":8080/ophelper/FooterDetails?o=" + sharedPreferences.getString(MainActivity.OPCODE, ""), null);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// If resp is null the trim throws, and the catch below falls back
								// to the cached text the same way as an empty response.
								if (!resp.trim().equals("")) {
									marquee_footer.setText(resp.trim());
								} else {
									footer_fetch();
								}
							} catch (Exception e) {
								try {
									footer_fetch();
								} catch (Exception ex) {
								}
							}
						}
					});
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								footer_fetch();
							} catch (Exception eee) {
							}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Shows the stored footer text, or an empty string when none is stored; selecting the TextView
	 * is what lets a marquee TextView scroll.
	 */
	public void footer_fetch() {
		try {
			marquee_footer.setSelected(true);
			marquee_footer.setText(sharedPreferences.getString(FOOTER_TEXT, ""));
		} catch (Exception ex) {

		}
	}
	/**
	 * Replaces the standard action bar content with a custom view holding a header button and a
	 * contacts button.
	 */
	private void setupActionBar() {
		// Hide system action bar in preference for custom action bar with
		// logo
		// and buttons.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		String bgColor = sharedPreferences.getString(MainActivity.PREF_BGCOLOR, null);

		if (bgColor != null) {
			// The stored colour is hex without the leading '#'; for example "1A2B3C" becomes
			// "#1A2B3C" before parsing. With no stored colour the footer_bg drawable is used.
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + bgColor)));
		} else {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));
		}

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View customNav = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_layout, null);
		Button b = (Button) customNav.findViewById(R.id.logo1);
		ImageButton imb = (ImageButton) customNav.findViewById(R.id.pho_contacts);

		imb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContactClick(v);
			}
		});
		// The header button keeps its layout label unless header text was stored.
		if (headerTxt != null) {
			b.setText(headerTxt);
		}
		actionBar.setCustomView(customNav, layoutParams);

	}

	/**
	 * Serves two roles: a null view dismisses the booster dialog (onCallEnd uses this), any other
	 * view builds and shows it. Mic and speaker settings each have a checkbox, a seek bar, a
	 * static flag in SettingsActivity and stored preferences, and the listeners keep all of them
	 * in step.
	 */
	public void onSettingsPad(View view) {
		if (view == null) {
			// dismissing Dialog
			if (dialog != null)
				dialog.dismiss();
		} else {
			// create a Dialog component
			dialog = new Dialog(this);
			// tell the Dialog to use the volume booster layout
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
			dialog.setTitle("Volume Booster");
			dialog.setContentView(layout);
			final CheckBox checkbox_MicBooster = (CheckBox) dialog.findViewById(R.id.checkbox_MicBooster);
			final CheckBox checkbox_SpkBooster = (CheckBox) dialog.findViewById(R.id.checkbox_SpkBooster);
			final SeekBar seek_mic_volume_boost = (SeekBar) dialog.findViewById(R.id.seek_volume);
			final SeekBar seek_spk_volume_boost = (SeekBar) dialog.findViewById(R.id.seek_spk_volume);
			// Stored as strings, so they are parsed back; with nothing stored both bars start at
			// 100.
			int set_mic_volume_Progress = (Integer.parseInt(sharedPreferences.getString(SettingsActivity.MIC_VOLUME, "100")));
			seek_mic_volume_boost.setProgress((set_mic_volume_Progress));
			int set_spk_volume_Progress = (Integer.parseInt(sharedPreferences.getString(SettingsActivity.SPK_VOLUME, "100")));
			seek_spk_volume_boost.setProgress((set_spk_volume_Progress));
			// A booster counts as enabled only when both the static flag and the stored preference
			// are true; otherwise its seek bar is disabled.
			if (SettingsActivity.enable_mic_vol_boost && sharedPreferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
				seek_mic_volume_boost.setEnabled(true);
				checkbox_MicBooster.setChecked(true);
			} else {
				seek_mic_volume_boost.setEnabled(false);
				checkbox_MicBooster.setChecked(false);
			}
			if (SettingsActivity.enable_spk_vol_boost && sharedPreferences.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
				checkbox_SpkBooster.setChecked(true);
				seek_spk_volume_boost.setEnabled(true);
			} else {
				checkbox_SpkBooster.setChecked(false);
				seek_spk_volume_boost.setEnabled(false);
			}

			checkbox_MicBooster.setOnClickListener(new View.OnClickListener() {
				// The editor is created once when the listener is built and reused for every
				// click.
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar seek_volume_boost = (SeekBar) dialog.findViewById(R.id.seek_volume);

				public void onClick(View v) {

					// Updates the static flag, the seek bar's enabled state and the stored
					// preference together, so the dialog reopens in the same state.
					if (checkbox_MicBooster.isChecked()) {
						SettingsActivity.enable_mic_vol_boost = true;
						seek_volume_boost.setEnabled(true);
						edit.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, true);
					} else {
						SettingsActivity.enable_mic_vol_boost = false;
						seek_volume_boost.setEnabled(false);
						edit.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
					}
					edit.commit();
					edit.apply();
				}
			});

			checkbox_SpkBooster.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar seek_spk_volume_boost = (SeekBar) dialog.findViewById(R.id.seek_spk_volume);

				public void onClick(View v) {

					if (checkbox_SpkBooster.isChecked()) {
						SettingsActivity.enable_spk_vol_boost = true;
						seek_spk_volume_boost.setEnabled(true);
						edit.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, true);
					} else {
						SettingsActivity.enable_spk_vol_boost = false;
						seek_spk_volume_boost.setEnabled(false);
						edit.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
					}
					edit.commit();
					edit.apply();
				}
			});

			seek_mic_volume_boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

				@Override
				public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
					// Maps progress to a gain factor of 1 + progress/1000; progress 0 gives 1.0
					// and progress 250 gives 1.25. The factor follows the drag live, but is stored
					// only when the touch ends.
					SettingsActivity.volume_boost = 1 + ((double) progresValue / 1000);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Stores the progress as a string, the form that onSettingsPad parses when the
					// dialog is next opened.
					SettingsActivity.volume_boost = 1 + ((double) seekBar.getProgress() / 1000);
					edit.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
					edit.commit();
					edit.apply();
					Log.e("mic volume progress", "===> " + String.valueOf((double) seekBar.getProgress()));
				}
			});

			seek_spk_volume_boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

				@Override
				public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
					// Same mapping as the mic bar: progress 500 gives a speaker factor of 1.5.
					SettingsActivity.spk_volume_boost = 1 + ((double) progresValue / 1000);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					SettingsActivity.spk_volume_boost = 1 + ((double) seekBar.getProgress() / 1000);
					edit.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
					edit.commit();
					edit.apply();
					Log.e("spk volume progress", "===> " + String.valueOf((double) seekBar.getProgress()));
				}
			});
			dialog.show();
		}
	}

	/**
	 * Hides the keyboard for the window of whichever view currently has focus in the given
	 * activity.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Runs on a worker thread: reads host, port and balance URL from preferences into fields,
	 * builds a credential string, sends it Base64-encoded as the "key" parameter and expects a
	 * Base64 reply. The decoded reply is shown on the UI thread with a "$ " prefix. Called from
	 * onResume and onCallEnd.
	 */
	public void getBalance(final Context ctx) {
		new Thread(new Runnable() {
			public void run() {

				final UserProfile profile = SettingsPreferenceActivity.getUserProfile(getApplicationContext());
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
				host = sharedPreferences.getString(PREF_HOST, "");
				port = sharedPreferences.getString(PREF_PORT, "");
				balanceURL = sharedPreferences.getString(BALANCEURL, "");
				if (SettingsActivity.LOG)
					Log.e("User name is:", sharedPreferences.getString(PREF_USERNAME, ""));
				// For opcode 7, username "abc" and password "xyz" this yields
				// {code:7,pin:'abc',password:'xyz'}.
				final String val = ("{code:" + profile.getOpCode() + "," + "pin:'" + sharedPreferences.getString(PREF_USERNAME, "") + "'," + "password:'" + sharedPreferences.getString(PREF_PASSWORD, "") + "'}");
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("key", Base64.encodeToString(val.getBytes(), Base64.DEFAULT)));
					final String s = HTTP_Post.postData(balanceURL, nameValuePairs);

					if (SettingsActivity.LOG)
						Log.e("Result for blance ", s);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String currency = "$ ";
								// A reply that is not valid Base64 throws here; the catch leaves
								// the previous balance text shown.
								balance.setText(currency + new String(Base64.decode(s, Base64.DEFAULT)));

								if (SettingsActivity.LOG)
									Log.e("Balance is:", balance.getText().toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					Log.e("Error", e.toString());
				}
			}
		}).start();
	}

	/**
	 * The first menu item is visible only when the stored settings flag was true at the last
	 * onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		if (settings) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu choices are ignored while the in-call layout is showing, and every selection is
		// reported as handled.
		if (!incallScreen) {
			switch (item.getItemId()) {
			case R.id.action_settings:
				Intent i = new Intent(this, SettingsPreferenceActivity.class);
				startActivity(i);
				break;
			case R.id.action_signout:
				resetOpcode();
				break;

			default:
				break;
			}
		}
		return true;
	}

	public void numberOnClick(View view) {
		// Typed numbers are capped at 40 characters while idle; in a call there is no cap because
		// keys become DTMF and are not added to the field.
		if (incallScreen || phoneNumber.getText().toString().length() < 40) {
			// A 100 ms fade to transparent played once more in reverse, so the key blinks out and
			// back over about 200 ms.
			Animation mAnimation = new AlphaAnimation(1, 0);
			mAnimation.setDuration(100);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setBackgroundColor(android.R.color.white);
			mAnimation.setRepeatCount(1);
			mAnimation.setRepeatMode(Animation.REVERSE);
			view.startAnimation(mAnimation);
			switch (view.getId()) {
			case R.id.num_one:
				displayKey("1");

				break;
			case R.id.num_two:
				displayKey("2");
				break;
			case R.id.num_three:
				displayKey("3");
				break;
			case R.id.num_four:
				displayKey("4");
				break;
			case R.id.num_five:
				displayKey("5");
				break;
			case R.id.num_six:
				displayKey("6");
				break;
			case R.id.num_seven:
				displayKey("7");
				break;
			case R.id.num_eight:
				displayKey("8");

				break;
			case R.id.num_nine:
				displayKey("9");
				break;
			case R.id.num_hash:
				displayKey("#");
				break;
			case R.id.num_zero:
				displayKey("0");
				break;
			case R.id.num_star:
				displayKey("*");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * While idle, plays a local tone and inserts the key at the cursor; during a call, sends the
	 * key as DTMF only when the call agent reports an active call. Failures while sending are only
	 * logged.
	 */
	private void displayKey(String number) {
		if (!incallScreen) {
			String totalString = phoneNumber.getText().toString();
			selectionCursorStart = phoneNumber.getSelectionStart();
			if (number.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (number.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (!number.equals("+")) {
				// Digits 0 to 9 parse to the matching ToneGenerator.TONE_DTMF_0 to TONE_DTMF_9
				// constants, whose values are 0 to 9.
				toneGenerator.startTone(Integer.parseInt(number), 100);
			}
			// For text "123" with the cursor at 1 and key "9", this builds "1" + "9" + "23" =
			// "1923" and moves the cursor to 2.
			String firstHalf = totalString.substring(0, selectionCursorStart);
			// The end index is the byte length, which matches the character count while the text
			// holds single-byte characters such as digits, '+', '*' and '#'.
			String secondHalf = totalString.substring(selectionCursorStart, totalString.getBytes().length);
			totalString = firstHalf + number + secondHalf;
			selectionCursorStart++;
			phoneNumber.setText(totalString);
			phoneNumber.setSelection(selectionCursorStart);
		} else {

			try {
				if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
					SipEngine.getInstance().getCallAgent().sendDTMF(number);
					Log.e("dtmf", "dtmf==" + number);
				}
			} catch (Exception e) {
				Log.e("dtmf", e.toString());
			}
		}
	}

	/**
	 * Deletes from the snapshot taken by the delete button: with no selection it removes the
	 * character before the cursor, with a selection it removes the selected range. With the cursor
	 * at 0 and nothing selected, the text is left as it was.
	 */
	private String backPressed() {
		String totalString = enteredNumbers;
		if (selectionCursorStart == 0 && selectionCursorEnd == 0) {
			Log.i("No Phone numbers found", enteredNumbers);
		} else if (selectionCursorStart == selectionCursorEnd && selectionCursorStart > 0) {
			// For "12345" with the cursor at 3, this keeps "12" + "45" = "1245" and moves the
			// cursor to 2.
			String firstHalf = enteredNumbers.substring(0, selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorStart, enteredNumbers.getBytes().length);
			int firstHalfLength = firstHalf.getBytes().length;
			String splittedFirstHalf = firstHalf.substring(0, firstHalfLength - 1);
			totalString = splittedFirstHalf + secondHalf;
			selectionCursorStart--;
		} else if (selectionCursorStart != selectionCursorEnd) {
			// For "12345" with 1 to 4 selected, this keeps "1" + "5" = "15" and the cursor stays
			// at 1.
			String firstHalf = enteredNumbers.substring(0, selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorEnd, enteredNumbers.getBytes().length);
			totalString = firstHalf + secondHalf;
		}
		phoneNumber.setText(totalString);
		phoneNumber.setSelection(selectionCursorStart);
		return totalString;
	}

	public void onSettingsClick(View v) {
		Intent intent = new Intent(this, ListCDR.class);
		startActivity(intent);
	}

	/**
	 * Started for a result so that onActivityResult re-registers the SIP engine with whatever
	 * settings were changed.
	 */
	public void onSettingsMenuClick(MenuItem item) {
		Intent settingIntend = new Intent(this, SettingsPreferenceActivity.class);
		startActivityForResult(settingIntend, settingBack_Click);
	}

	/**
	 * Unregisters, restores audio, then on a worker thread waits 5 seconds before halting the
	 * engine, stopping the service and returning to StartActivity. Exceptions from clearNotify are
	 * ignored so the shutdown continues.
	 */
	public void showMenu() {
		SipEngine.getInstance().getRegisterAgent().unRegister();
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Please wait Signing out...");
		pd.show();
		AudioControl.restoreAudioState();

		new Thread() {
			public void run() {
				try {
					SipEngine.getInstance().clearNotify();
				} catch (Exception e) {
				}
				try {
					Thread.sleep(5000);
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);
					pd.dismiss();
					finish();
					startActivity(new Intent(MainActivity.this, StartActivity.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Marks contacts in the local call log database as offline; onExitClick calls it during
	 * sign-out.
	 */
	public void changeContactStatus() {
		Log.e("Unregister all", "Offline all contacts");
		callLogHelper.offlineContact("offline");
	}

	/**
	 * After confirmation, turns off auto-login, clears the static registration flag, halts the
	 * engine, stops the service and returns to StartActivity.
	 */
	public void resetOpcode() {
		new AlertDialog.Builder(this).setTitle("Reset Username/Password").setMessage("Do you want to Reset?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				edit.putBoolean(MainActivity.AUTO_LOGIN, false);
				edit.commit();
				edit.apply();
				RegisterAgent.registrationStatus = false;
				SipEngine.getInstance().halt();
				stopService(SettingsActivity.service);
				finish();
				startActivity(new Intent(MainActivity.this, StartActivity.class));
			}
		}).create().show();
	}

	/**
	 * After confirmation, unregisters first, restores the volume stream and audio state, then on a
	 * worker thread clears notifications and marks contacts offline, ignoring failures. It then
	 * waits 2 seconds before halting the engine, stopping the service and killing the process.
	 */
	public void onExitClick() {
		new AlertDialog.Builder(this).setTitle("Signout").setMessage("Do you want to Signout ?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SipEngine.getInstance().getRegisterAgent().unRegister();
				final ProgressDialog pd = new ProgressDialog(MainActivity.this);
				pd.setMessage("Please wait Signing out...");
				pd.show();
				MainActivity.this.setVolumeControlStream(volumControlStream);
				AudioControl.restoreAudioState();

				new Thread() {
					public void run() {
						try {
							SipEngine.getInstance().clearNotify();
							MainActivity.this.changeContactStatus();
						} catch (Exception e) {
						}
						try {
							Thread.sleep(2000);
							SipEngine.getInstance().halt();
							stopService(SettingsActivity.service);
							pd.dismiss();
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}).create().show();
	}

	private void clearDisplay() {
		phoneNumber.setText("");
	}

	public void onCallClick(View view) {

		// Dialing does nothing while statusMsg shows the texts that getMsg gives for 403, 1001 or
		// 2018, the same codes the receiver uses for the disconnect icon and for forced sign-out.
		if (!(statusMsg.getText().toString().equals(SettingsPreferenceActivity.getMsg(403))) && !(statusMsg.getText().toString().equals(SettingsPreferenceActivity.getMsg(1001))) && !(statusMsg.getText().toString().equals(SettingsPreferenceActivity.getMsg(2018)))) {
			speakerON = false;
			muteON = false;
			String numberStr = phoneNumber.getText().toString();
			Log.e("number", "numberstr" + numberStr);
			// An empty field only refills it through redial; the user has to press call again to
			// dial that number.
			if ("".equals(numberStr)) {
				redial();
			} else if (!"".equals(numberStr)) {
				String name = null;
				if (!numberStr.equals("false") || numberStr.length() > 0) {

					// The name is looked up with the number as typed, before whitespace is removed
					// for storage and dialing.
					name = getContactName(getApplicationContext(), numberStr);
					numberStr = numberStr.replaceAll("\\s", "");
					if (SettingsActivity.LOG)
						Log.e("conatct na ===>", name);
					try {
						// checkContact gives -1 when the number is not stored yet; otherwise the
						// row is deleted and reinserted with the count plus one, so a number
						// called 3 times is stored with 4. Database errors are only logged and the
						// call still goes ahead.
						int noOfTimes = callLogHelper.checkContact(numberStr, "1", host);
						Log.e("No of Times Called:", noOfTimes + "");
						if (noOfTimes == -1) {
							callLogHelper.insertContact(numberStr, "1", "1", name, host);
						} else {
							noOfTimes = noOfTimes + 1;
							callLogHelper.deleteContact(numberStr);
							callLogHelper.insertContact(numberStr, "1", noOfTimes + "", name, host);
						}
					} catch (Exception e) {
						Log.e("Error", e.toString());
						e.printStackTrace();
					}
				}
				if (name.equals("Unknown")) {
					name = getResources().getString(R.string.app_name);
				}
				// Switching layout here makes old view references stale, so statusMsg, the DTMF
				// panel and callTimer are fetched again below; incallScreen makes key presses go
				// out as DTMF from now on.
				setContentView(R.layout.activity_aftercall);
				incallScreen = true;
				ImageView callerImg = (ImageView) findViewById(R.id.caller_imageview);
				callerImg.setImageBitmap(openDisplayPhoto(numberStr));
				statusMsg = (TextView) findViewById(R.id.statusMsg);
				dtmf_number_layout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
				TextView ph = (TextView) findViewById(R.id.phno);
				Spannable span2 = new SpannableString(numberStr);
				// Shows the number under the name at 0.6 of the text size, white and centred.
				span2.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span2.setSpan(new RelativeSizeSpan(0.6f), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span2.setSpan(new ForegroundColorSpan((Color.WHITE)), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ph.setText(TextUtils.concat(name, "\n", span2));

				callTimer = (Chronometer) findViewById(R.id.callTimer);
				Log.e("number", "numberstr" + numberStr);
				// The call is placed only after the in-call layout is ready; later progress
				// arrives as status broadcasts handled by mainReceiver.
				SipEngine.getInstance().getCallAgent().call(numberStr);
			}
		}
	}

	/**
	 * Walks every row returned by getfirst_Contact and writes each contact_id into the field, so
	 * the last row's value is the one left. With no rows the field stays empty.
	 */
	public void redial() {
		Cursor c = callLogHelper.getfirst_Contact();
		Log.e("contact name", String.valueOf(c));
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					try {
						String c_id = c.getString(c.getColumnIndex("contact_id"));
						phoneNumber.setText(c_id);
						Log.e("contact name", c.getString(c.getColumnIndex("contact_id")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Looks the number up through the PhoneLookup filter and returns the first display name. It
	 * returns null only when the query gives no cursor, and "Unknown" when no contact matches.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (contactName == null) {
			contactName = "Unknown";
		}
		Log.e("Contact name is ^^^^^^^^^^^^^^^^^^^^^", contactName);

		return contactName;
	}

	/**
	 * Hides the dial button and shows the end button; called after an incoming call is accepted or
	 * attended.
	 */
	public void onCallStatus(View view) {
		ImageButton callBut = (ImageButton) findViewById(R.id.phone_dial);
		ImageButton callEndBut = (ImageButton) findViewById(R.id.phone_end);

		callBut.setVisibility(View.GONE);
		callEndBut.setVisibility(View.VISIBLE);
	}

	/**
	 * Tracks whether the DTMF panel is open, so showKeypadClick knows which way to slide it.
	 */
	boolean clicked = false;

	public void showKeypadClick(View view) {
		ImageButton show_keypad = (ImageButton) findViewById(R.id.show_dtmf);
		if (!clicked) {
			dtmf_number_layout.setVisibility(View.VISIBLE);
			// Slides the panel up from its own height; for a panel 300 px high it starts 300 px
			// lower and reaches its place after 500 ms.
			TranslateAnimation translation = new TranslateAnimation(0, 0, dtmf_number_layout.getHeight(), 0);
			translation.setDuration(500);// animation duration in MS
			dtmf_number_layout.startAnimation(translation);

			clicked = true;
			show_keypad.setImageResource(R.drawable.keypadiconon);
		} else {
			TranslateAnimation translation = new TranslateAnimation(0, 0, 0, dtmf_number_layout.getHeight());
			translation.setDuration(500);
			dtmf_number_layout.startAnimation(translation);
			dtmf_number_layout.setVisibility(View.INVISIBLE);
			clicked = false;
			show_keypad.setImageResource(R.drawable.keypadicon);
		}
	}

	/**
	 * Returns from a call to the idle screen in a fixed order: dismiss the booster dialog, stop
	 * the proximity service, restore the volume stream, hang up on a worker thread, reload the
	 * idle layout, refresh the balance and drop Bluetooth SCO if it was turned on. The receiver
	 * and tone generator are released before onCreate runs again with an empty Bundle, which
	 * rebinds views and restarts the engine init. Callers pass a null view.
	 */
	public void onCallEnd(View view) {
		onSettingsPad(null);
		ProximityServiceHelper.stopService(mContext);
		setVolumeControlStream(volumControlStream);
		final Thread disc_call_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SipEngine.getInstance().getCallAgent().hangup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		disc_call_thread.start();
		setContentView(R.layout.activity_main);
		// Cleared before the balance refresh and before onCreate, so key presses edit the field
		// again instead of sending DTMF.
		incallScreen = false;
		getBalance(this);
		if (bluetoothON) {
			bluetoothON = false;
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
		Bundle configBundle = new Bundle();
		// onCreate registers the receiver and makes a tone generator again
		unregisterReceiver(mainReceiver);
		toneGenerator.release();
		onCreate(configBundle);

	}

	/**
	 * With status true, pressing OK also turns off auto-login, clears the registration flag and
	 * returns to StartActivity; with false it only closes the dialog. The receiver uses true for
	 * 2016 and false for 2017.
	 */
	public void showExpired(String msg, final boolean status) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(msg);
		builder1.setCancelable(true);
		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (status) {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					edit.putBoolean(MainActivity.AUTO_LOGIN, false);
					edit.commit();
					edit.apply();
					RegisterAgent.registrationStatus = false;
					finish();
					startActivity(new Intent(MainActivity.this, StartActivity.class));
				}
			}
		});
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Puts the mute and speaker buttons back to the images onCallmute and onCallLoud use for their
	 * off state.
	 */
	public void resetIcons() {
		((ImageButton) findViewById(R.id.call_mute)).setImageResource(R.drawable.mutee);
		((ImageButton) findViewById(R.id.call_loud)).setImageResource(R.drawable.speaker);
	}

	/**
	 * Adds the command and type extras to sipEngineBReceive and broadcasts it.
	 */
	public void sendCommand(int type, String command) {
		sipEngineBReceive.putExtra("command", command);
		sipEngineBReceive.putExtra("type", type);
		sendBroadcast(sipEngineBReceive);
	}

	/**
	 * Shown for status 2018: after 2 seconds restores the volume stream and audio state, halts the
	 * engine, stops the service and opens StartActivity with "change_In_Server" set to true.
	 */
	public void showExit() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Cannot reach Server ! Please wait...");
		pd.show();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					MainActivity.this.setVolumeControlStream(volumControlStream);
					AudioControl.restoreAudioState();
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);
					pd.dismiss();
					finish();
					startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("change_In_Server", true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Same shutdown as showExit, used for status 2019 when idle, but StartActivity gets
	 * "Request_Timeout" set to true.
	 */
	public void timeout() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(" Request timeout ! Please wait...");
		pd.show();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					MainActivity.this.setVolumeControlStream(volumControlStream);
					AudioControl.restoreAudioState();
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);
					pd.dismiss();
					finish();
					startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("Request_Timeout", true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Skips null and the literal text "null", so a code with no message never blanks the current
	 * status; errors while setting the text are ignored.
	 */
	private void setStatusMsg(String message) {
		if (message != null) {
			if (message.equals("null")) {

			} else {
				try {
					statusMsg.setText(message);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * A missing "status" extra reads as -1 and the broadcast is ignored. Otherwise the status text
	 * is shown first, the connection icon is updated only when no call is active (1001 and 403
	 * show disconnect, 1000 shows online), and the switch below handles the call and session
	 * codes.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("HandleMessage", "handle" + intent.getIntExtra("status", -1));
			if (intent.getIntExtra("status", -1) != -1) {
				setStatusMsg(SettingsPreferenceActivity.getMsg(intent.getIntExtra("status", -1)));
				try {
					if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
						imageView1 = (ImageView) findViewById(R.id.imageView1);
						if (intent.getIntExtra("status", -1) == 1001)
							imageView1.setImageResource(R.drawable.disconnect);
						if (intent.getIntExtra("status", -1) == 403)
							imageView1.setImageResource(R.drawable.disconnect);
						if (intent.getIntExtra("status", -1) == 1000)
							imageView1.setImageResource(R.drawable.online);

					}
				} catch (Exception e) {
				}
				switch (intent.getIntExtra("status", -1)) {
				// 2005 also closes the incoming call screen and stops ringing before the call UI
				// is reset.
				case 2005:
					incomingCallCancelled();
					onCallEnd(null);
					break;
				case 2003:
					onCallEnd(null);
					break;
				case 2007:
					onCallEnd(null);
					break;
				case 2004:
					onCallEnd(null);
					break;
				// 2008 sends volume keys to the voice call stream and starts the timer from zero;
				// 2009 only changes the stream.
				case 2008:
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					startTimer();
					break;
				case 2009:
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					break;
				// 2011 starts the proximity service and the wake broadcast, then opens
				// IncomingCallActivity; its result accepts or rejects the call in
				// onActivityResult.
				case 2011:
					ProximityServiceHelper.startService(mContext);
					wakeUp();
					startActivityForResult(new Intent(MainActivity.this, IncomingCallActivity.class), REQ_INCOMING);
					break;
				case 2013:
					reInitilizeTimer();
					break;
				case 2016:
					showExpired("Please Contact Administrator", true);
					break;
				case 2017:
					showExpired("Call Limit Exceed!", false);
					break;
				// 2018 acts only when no call is active, turning off auto-login before showExit;
				// during a call it is ignored.
				case 2018:
					if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
						SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
						edit.putBoolean(MainActivity.AUTO_LOGIN, false);
						edit.commit();
						edit.apply();
						RegisterAgent.registrationStatus = false;
						showExit();
					}
					break;
				case 2019:
					// 2019 when idle turns off auto-login and runs timeout; during a call it only
					// ends the call.
					if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
						SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
						edit.putBoolean(MainActivity.AUTO_LOGIN, false);
						edit.commit();
						edit.apply();
						RegisterAgent.registrationStatus = false;
						timeout();
					} else {
						onCallEnd(null);
					}
					break;
				}
			}
		}
	};

	/**
	 * Reset to false by onCallClick before each outgoing call, then toggled by onCallLoud and
	 * onCallmute.
	 */
	boolean speakerON = false;
	boolean muteON = false;

	public void setVolumnMode() {
	}

	/**
	 * Sends a broadcast with a fixed custom action and no extras just before the incoming call
	 * screen opens.
	 */
	private void wakeUp() {
		Intent intent = new Intent();
		intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
		sendBroadcast(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "" + data);
		Log.e("onActivityResult", requestCode + "  " + resultCode);
		// Call log and phone book pickers hand back the chosen number in the "result" extra, which
		// replaces the field.
		if (requestCode == REQ_CALLLOG && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			phoneNumber.setText(result);
		}
		if (requestCode == REQ_PHONE_BOOK && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			phoneNumber.setText(result);
		}
		// For a picked contact with a phone number, each matching phone row writes its number with
		// everything except letters and digits removed, so the last row wins; "+1 (555) 010-2030"
		// becomes "15550102030".
		if (requestCode == REQ_CONTACT && data != null) {
			if (resultCode == RESULT_OK) {
				clearDisplay();
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c != null && c.moveToFirst()) {

					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// Only the value "1" counts as having a phone number; any other value skips
					// the phone query.
					if (hasPhone.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}

					if (Boolean.parseBoolean(hasPhone)) {
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[] { contactId }, null);
						while (phones.moveToNext()) {

							String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String onlyNums = number.replaceAll("[^a-zA-Z0-9]+", "");
							phoneNumber.setText(onlyNums);
						}
						phones.close();
					}
				}
				if (c != null)
					c.close();
			}
		} else if (requestCode == REQ_INCOMING && RESULT_OK == resultCode) {
			SipEngine.getInstance().getCallAgent().acceptIncoming();
			clearDisplay();
			onCallStatus(null);
		} else if (requestCode == REQ_INCOMING && resultCode == RESULT_CANCELED) {
			SipEngine.getInstance().getCallAgent().rejectIncoming();
		} else if (requestCode == settingBack_Click) {
			SipEngine.getInstance().getRegisterAgent().unRegister();
			SipEngine.getInstance().init();
		}
	}

	/**
	 * Limits the picker to contacts with phone numbers; the choice comes back under REQ_CONTACT.
	 */
	public void onContactClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACT);
	}

	/**
	 * Mutes by clearing the static RtpPlayer.isMicOn flag; muteON mirrors it so the icon and next
	 * toggle match.
	 */
	public void onCallmute(View v) {
		ImageButton call_mute = (ImageButton) findViewById(R.id.call_mute);
		if (!muteON) {
			RtpPlayer.isMicOn = false;
			muteON = true;
			call_mute.setImageResource(R.drawable.muted);
		} else {
			RtpPlayer.isMicOn = true;
			muteON = false;
			call_mute.setImageResource(R.drawable.mutee);
		}
	}

	public void onCallHold(View v) {
	}

	/**
	 * Refuses with a toast when neither A2DP nor SCO audio is reported on; otherwise toggles SCO
	 * and tracks it in bluetoothON, which onCallEnd checks to turn SCO off after the call. Errors
	 * are ignored.
	 */
	public void onBluetooth(View v) {
		ImageButton call_bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);
		Log.e("bluetooth adapter ", "=====> " + am.isBluetoothA2dpOn() + "bluetooth adapter===++ => " + am.isBluetoothScoOn());
		if (!am.isBluetoothA2dpOn() && !am.isBluetoothScoOn()) {
			Toast.makeText(mainActivity, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
		} else {
			try {
				if (!bluetoothON) {
					am.setBluetoothScoOn(true);
					am.startBluetoothSco();
					bluetoothON = true;
					call_bluetooth.setImageResource(R.drawable.ic_bluetooth_on);
					call_bluetooth.setColorFilter(Color.WHITE);
				} else {
					am.setBluetoothScoOn(false);
					am.stopBluetoothSco();
					bluetoothON = false;
					call_bluetooth.setImageResource(R.drawable.ic_bluetooth);
				}
			} catch (Exception e) {
			}
		}
	}

	public void onCallLoud(View v) {
		ImageButton call_loud = (ImageButton) findViewById(R.id.call_loud);
		// ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing the level.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!speakerON) {
			speakerON = true;
			am.setSpeakerphoneOn(true);
			call_loud.setImageResource(R.drawable.speakerloud);
		} else {
			speakerON = false;
			am.setSpeakerphoneOn(false);
			call_loud.setImageResource(R.drawable.speaker);
		}
	}

	public void onCallConf(View v) {
	}

	public void onCallHistoryClick(View v) {
		Intent intent = new Intent(this, ListCallLogs.class);
		startActivityForResult(intent, REQ_CALLLOG);
	}

	/**
	 * Back is ignored during an active call; otherwise it asks to sign out, and super is not
	 * called, so back alone never closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!(SipEngine.getInstance().getCallAgent().isActiveCall())) {
			onExitClick();
		}
	}

	/**
	 * Runs through runOnUiThread so it can be called from any thread; it only sets the displayed
	 * text and does not change the chronometer's base or stop it.
	 */
	public void reInitilizeTimer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					callTimer.setText("0:00");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Setting the base to now makes the chronometer count from 0:00.
	 */
	public void startTimer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * True from the moment onCallClick shows the in-call layout until onCallEnd reloads the idle
	 * one.
	 */
	boolean incallScreen = false;
	public static String OPCODE = "opcode";

	/**
	 * Acts only when an IncomingCallActivity instance is recorded: stops ringing and closes that
	 * screen. Errors are ignored.
	 */
	private void incomingCallCancelled() {
		try {
			if (IncomingCallActivity.incomingCallActivity != null) {
				SettingsPreferenceActivity.getAudioControl().stopRinging();
				IncomingCallActivity.incomingCallActivity.finish();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Switches the idle layout's rows to the attended-call state, shows the incoming caller's
	 * number, swaps the call buttons and starts the timer.
	 */
	private void changeCallAttend() {
		setStatusMsg("connected");
		beforeCall.setVisibility(TableRow.GONE);
		aftercall.setVisibility(TableRow.VISIBLE);
		clearDisplay();
		phoneNumber.setText(SipEngine.getInstance().getCallAgent().incomming_Call_No);
		onCallStatus(null);
		startTimer();

	}

	@Override
	protected void onDestroy() {
		// Wrapped in try because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(mainReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The balance is refreshed on every resume, including after returning from pickers and
		// settings.
		getBalance(this);
		if (fromIncommingAct.equals("2"))
			changeCallAttend();
		fromIncommingAct = "1";
		super.onResume();
	}

	/**
	 * Loads the contact photo for the number through PhoneLookup; with no match, no photo URI, an
	 * empty URI or any load error, the bundled unknown image is returned instead.
	 */
	public Bitmap openDisplayPhoto(String enteredNumber) {
		Bitmap photo;
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(enteredNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
		if (cursor.moveToFirst()) {
			String contactImage = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			if (contactImage != null) {
				try {
					if (!contactImage.equals("")) {
						photo = MediaStore.Images.Media.getBitmap(cr, Uri.parse(contactImage));
						cursor.close();
						return photo;
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}

			}

		}
		cursor.close();

		return BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
	}

	/**
	 * Sends the key as DTMF only when the call agent reports an active call, logging instead of
	 * throwing on failure, like the in-call branch of displayKey.
	 */
	private void sendDTMF(String number) {
		try {
			if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
				SipEngine.getInstance().getCallAgent().sendDTMF(number);
				Log.e("dtmf", "dtmf==" + number);
			}
		} catch (Exception e) {
			Log.e("dtmf", e.toString());
		}
	}
}

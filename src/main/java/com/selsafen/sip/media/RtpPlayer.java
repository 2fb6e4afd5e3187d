/*
 * Runs a two-way audio call through a native RTP library. The constructor opens a native session
 * handle and starts an AudioRecord and an AudioTrack at the codec's sample rate. start launches
 * one thread that reads, optionally boosts and encodes microphone audio, and another that decodes
 * and plays received audio; both loop while isRunning. stop raises isCloseJNI, clears isRunning
 * and releases the recorder, each thread reports its exit through senderClosed or receiverClosed,
 * and the native handle is closed once, after both have reported. DTMF digits queue in the static
 * dtmfString and go out one per sendDTMF call.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.util.HashMap;

public class RtpPlayer {

	AudioTrack track;
	int frame_size = 160;
	int frame_rate = 0;

	private Codecs.Map payload_type = null;
	private Codec codec = null;
	AudioRecord record = null;
	int min = 0;

	/**
	 * Capture and encoding run only while this is true; when false the sender sleeps 500 ms per
	 * pass.
	 */
	public static boolean isMicOn = true;

	public static String PREF_ECHO = "echo";
	public static String PREF_NOISE = "noise";
	public static String PREF_GAINT = "gaint";
	public static String PREF_SETTINGS = "settings";

	static boolean echoPref = false;
	static boolean noisePref = false;
	static boolean gaintPref = false;
	public static String Mic_Volume_Boost = "mic_vol_boost";

	public boolean settings = false;

	static String LIST_PREFERENCE = "optimization";
	public static String dtmfString = "";

	final int RTP_CIPHER_ENABLE = 1;
	final int RTP_SKIP_HDR = 12;
	SharedPreferences sharedPreferences = null;
	String optimization = "0";

	/**
	 * Returns the handle that every other native call takes as its first argument; the constructor
	 * stores it in handle.
	 */
	public native int open(int options, int port, int dest_port, String dest_ip);

	public native int encode(int handle, short[] in, int offset, byte[] out,
			int len, int no_of_frames, int skip_hdr);

	public native int decode(int handle, byte[] in, short[] out, int len);

	public native int close(int handle);

	public native int senddtmf(int handle, char character, char duration,
			byte totalPacket, byte mute);

	public native int senddtmf(int handle, int payload_type, short character,
			char dur, byte endbit, byte mute);

	/**
	 * Attaches echo cancellation, noise suppression and gain control to a recorder's audio session
	 * and later releases them; the effects are held in static fields, so only one set exists at a
	 * time.
	 */
	@SuppressLint("NewApi")
	public static class RtpStreamSenderNew_SDK16
	{

		static AcousticEchoCanceler aec;
		static NoiseSuppressor noise;
		static AutomaticGainControl agc;

		/**
		 * Each effect is created only when its preference flag is set and the platform reports it
		 * available, and it is enabled if it was created disabled.
		 */
		public static void aec(AudioRecord ar) {
			if (echoPref && AcousticEchoCanceler.isAvailable()) {
				aec = AcousticEchoCanceler.create(ar.getAudioSessionId());
				if (aec != null)
					if (!aec.getEnabled())
						aec.setEnabled(true);
			}

			if (noisePref && NoiseSuppressor.isAvailable()) {
				noise = NoiseSuppressor.create(ar
						.getAudioSessionId());
				if (noise != null)
					if (!noise.getEnabled())
						noise.setEnabled(true);
			}
			if (gaintPref && AutomaticGainControl.isAvailable()) {
				AutomaticGainControl automaticGainControl = AutomaticGainControl
						.create(ar.getAudioSessionId());
				agc = automaticGainControl;
				if (automaticGainControl != null)
					if (!automaticGainControl.getEnabled())
						automaticGainControl.setEnabled(true);
			}
		}

		/**
		 * Releases whichever effects were created and then the given recorder, skipping null
		 * entries.
		 */
		@SuppressLint("NewApi")
		public static void releaseObj(AudioRecord ar) {
			if (aec != null) 
			{
				aec.release();
			}
			if (noise != null) {
				noise.release();
			}
			if (agc != null) {
				agc.release();
			}
			if (ar != null) {
				ar.release();
			}
		}
	}

	static {
		Log.i("load so > ", "load jni3vays");
		// Loaded in the static initializer, so the native methods are bound before any instance is
		// made.
		System.loadLibrary("jnizayan");
	}

	public RtpPlayer(int port, String server, int dest_port, Codecs.Map type,
			int dtmf, int i) {

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.mContext);
		settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);

		this.codec = type.codec;
		this.payload_type = type;

		int options = 0;
		Log.e("RtpPlayer", "media local port " + port + " send to " + server
				+ ":" + dest_port);
		options |= codec.number();
		// The codec number is OR-ed with a fixed flag set; with payload number 3 the options value
		// is 0x10c03.
		options |= 0x10c00;

		handle = open(options, port, dest_port, server);

		Log.e("Rtp   Player", "return code = " + handle);

		isRunning = true;

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.mContext);
		// The three effect preferences default to true, and when the settings preference is false
		// all three are forced on, whatever was stored.
		echoPref = sharedPreferences.getBoolean(PREF_ECHO, true);
		noisePref = sharedPreferences.getBoolean(PREF_NOISE, true);
		gaintPref = sharedPreferences.getBoolean(PREF_GAINT, true);

		if (!settings) {
			echoPref = true;
			noisePref = true;
			gaintPref = true;
		}

		// init already starts recording and playback, before start is called.
		init();
	}

	boolean senderThread = false;
	boolean receiveThread = false;
	int cnt = 0;

	public void start() {
		senderThread = false;
		receiveThread = false;
		cnt = 0;
		new Thread(new Runnable() {

			public void run() {

				short[] lin = new short[2048];
				byte[] encoded = new byte[2048];

				int optimization = Integer.parseInt(sharedPreferences.getString(LIST_PREFERENCE, "6"));

				// Preference values 1, 2 and 3 map to 4, 6 and 8 frames, and any other value,
				// including the default 6, is used as it is. Times the 160-sample frame, value 2
				// gives 960 samples per read and value 3 gives 1280, both within the 2048-sample
				// buffer.
				if (optimization == 1) {
					optimization = 4;
				} else if (optimization == 2) {
					optimization = 6;
				} else if (optimization == 3) {
					optimization = 8;
				}

				if (SettingsActivity.LOG) {
					Log.e("optimization  len ", " d:: " + optimization
							+ "++++++++++++>  " + optimization * frame_size);
				}
				optimization *= frame_size;

				int len = 0;
				while (isRunning) {
					if (isMicOn) {
						len = record.read(lin, 0, optimization);
						if (SettingsActivity.LOG) {
							Log.e("optimization  len ", " d:: " + optimization
									+ "++++++++++++>  " + len);
						}
						if (SettingsActivity.enable_mic_vol_boost) {
							if (len > 0) {
								// Each sample is scaled and clamped to the short range, so with a
								// boost of 2.0 a sample of 20000 becomes 32767 instead of
								// wrapping.
								for (int i = 0; i < len; i++) {
									lin[i] = (short) Math.max(Math
											.min((int) (lin[i] * SettingsActivity.volume_boost),
													Short.MAX_VALUE), Short.MIN_VALUE);
								}
							}
						}
						// len is passed as both the length and the frame count, and the encoded
						// array is not read afterwards on the Java side.
						encode(handle, lin, 0, encoded, len, len, 0);
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}
				senderClosed();
				Log.e("stop", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@Sending closed");
			}
		}).start();

		new Thread(new Runnable() {

			public void run() {

				short[] lin = new short[2048];
				byte[] encoded = new byte[2048];

				int dec_len = 0;

				while (isRunning) {
					// decode is called with a length of 0 and fills lin from the native session;
					// only a positive result is written to the track.
					dec_len = decode(handle, encoded, lin, 0);
					if (SettingsActivity.enable_spk_vol_boost) {
						for (int i = 0; i < dec_len; i++) {
							lin[i] = (short) Math.max(Math
									.min((int) (lin[i] * SettingsActivity.spk_volume_boost),
											Short.MAX_VALUE), Short.MIN_VALUE);
						}
						if (SettingsActivity.LOG) {
							Log.e("rtp spk", " d:: "
									+ SettingsActivity.spk_volume_boost);
						}
					}
					Log.v("----", dec_len + "");
					if (dec_len > 0) {
						track.write(lin, 0, dec_len);
					}

				}
				// This thread releases the track after its loop ends and then runs the close
				// check.
				track.release();
				receiverClosed();
				Log.e("stop", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@Receiving closed");
			}
		}).start();
	}

	public boolean isRunning = true;
	public int handle = -1;
	boolean isCloseJNI = false;

	@SuppressLint("NewApi")
	private void init() {
		// Minimum buffer sizes are taken at 44100 Hz, while the recorder and track themselves run
		// at the codec's sample rate.
		min = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				this.codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, min);

		int maxJitter = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				this.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, maxJitter, AudioTrack.MODE_STREAM);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RtpStreamSenderNew_SDK16.aec(record);
		}
		
		Log.e("state", record.getState() + "");
		record.startRecording();
		track.play();
	}

	public void senderClosed() {
		senderThread = true;
		Log.e("senderClosed", (++cnt) + "");
		closeJNI();
	}

	public void receiverClosed() {
		receiveThread = true;
		Log.e("receiverClosed", (++cnt) + "");
		closeJNI();
	}

	private synchronized void closeJNI() {
		// All three flags must be set, meaning both threads have finished and stop was called.
		// Clearing isCloseJNI inside this synchronized method makes the native close run at most
		// once, even when both threads finish together.
		if (senderThread == true && receiveThread == true
				&& isCloseJNI == true) {
			isCloseJNI = false;
			Log.e("closeJNI", (++cnt) + "");
			try {
				int ret = close(handle);
				Log.e("JNI Closed", "JNI CLOSE CALL " + ret);
			} catch (Exception e) {
				Log.e("stop", e.toString());
			}
		}
	}

	public void stop() {
		// isCloseJNI is set before isRunning is cleared, so in program order the stop flag is
		// raised before the threads are told to exit.
		isCloseJNI = true;
		isRunning = false;
		int ret = 0;
		try {
			record.release();
		} catch (Exception e) {
			Log.e("stop", e.toString());
		}

		Log.e("stop", "ret code" + ret);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// On API 16 and above the effects are released too, and releaseObj is given the same
			// recorder.
			RtpStreamSenderNew_SDK16.releaseObj(record);
		}
	}

	public static void setDTMF(String dtmf) {

		dtmfString += dtmf;

	}

	public void sendDTMF() {

		Log.e("dtmf", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		if (!(dtmfString.length() == 0)) {
			// Only the first queued character is sent. A character missing from rtpEventMap makes
			// get return null, and unboxing that to short throws NullPointerException.
			short key = rtpEventMap.get(dtmfString.charAt(0));
			byte end = 2;
			char duration = 160;
			byte volume = 30;
			Log.e("dtmf", key + "");

			try {

				// One key goes out as six event packets on payload type 101, 20 ms apart, with a
				// duration that grows by 160 each time, from 160 to 960. The end argument is 2 on
				// the first packet, 0 on the middle four and 1 on the last, and 30 is passed as
				// the final argument.
				senddtmf(handle, 101, key, duration, end, volume);
				Thread.sleep(20);
				end = 0;
				duration = 160 + 160;

				senddtmf(handle, 101, key, duration, end, volume);
				Thread.sleep(20);
				duration = 160 + 160 + 160;

				senddtmf(handle, 101, key, duration, end, volume);
				Thread.sleep(20);
				duration = 160 + 160 + 160 + 160;

				senddtmf(handle, 101, key, duration, end, volume);
				Thread.sleep(20);
				duration = 160 + 160 + 160 + 160 + 160;

				senddtmf(handle, 101, key, duration, end, volume);
				Thread.sleep(20);
				duration = 160 + 160 + 160 + 160 + 160 + 160;
				end = 1;

				senddtmf(handle, 101, key, duration, end, volume);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The character is removed only after all six packets have gone, and it is removed
			// even when a sleep was interrupted.
			dtmfString = dtmfString.substring(1);
		}

	}

	/**
	 * Maps the 16 keypad characters 0-9, *, # and A-D to event codes 0 to 15.
	 */
	private static HashMap<Character, Short> rtpEventMap = new HashMap<Character, Short>() {
		{
			put('0', (short) 0);
			put('1', (short) 1);
			put('2', (short) 2);
			put('3', (short) 3);
			put('4', (short) 4);
			put('5', (short) 5);
			put('6', (short) 6);
			put('7', (short) 7);
			put('8', (short) 8);
			put('9', (short) 9);
			put('*', (short) 10);
			put('#', (short) 11);
			put('A', (short) 12);
			put('B', (short) 13);
			put('C', (short) 14);
			put('D', (short) 15);
		}
	};

	public static final int BUFFER_SIZE = 1024;

}

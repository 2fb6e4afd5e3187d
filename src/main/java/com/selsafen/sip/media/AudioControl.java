/*
 * Static helpers save and restore the device's audio mode, ringer mode and speakerphone state
 * around a call, switch the call mode and Bluetooth SCO routing, and play ring, notification and
 * ringback sounds. backupAudioState must run before restoreAudioState, because it is where the
 * shared AudioManager field am is first assigned. The ringing MediaPlayer is held per instance, so
 * startRinging and stopRinging must be called on the same object.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.selsafen.ui2.MainActivity;

public class AudioControl {

	static ToneGenerator ringToneGenerator = null;
	
	static int oldAudioMode;
	static int oldRingerMode;
	static boolean isSpeakerPhoneOn;
	
	static AudioManager am;
	
	public static void backupAudioState ()
	{
		am = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);			
		oldAudioMode = am.getMode();		
		oldRingerMode = am.getRingerMode();
		isSpeakerPhoneOn = am.isSpeakerphoneOn();		
	
		Log.i("AudioMode backup", oldAudioMode + "-" + oldRingerMode + "-" + isSpeakerPhoneOn);  
	}

	public static void restoreAudioState ()
	{
		// The speakerphone ends up off in every case: the backed-up flag is cleared when it was
		// set, and is then passed to setSpeakerphoneOn.
		if(isSpeakerPhoneOn)
		{
			isSpeakerPhoneOn = false;
		}
			am.setSpeakerphoneOn(isSpeakerPhoneOn);
		am.setMode(oldAudioMode);
		am.setRingerMode(oldRingerMode);
		
		// Bluetooth SCO is turned off only when an A2DP or SCO route is active, and any failure is
		// ignored.
		if (am.isBluetoothA2dpOn () || am.isBluetoothScoOn() )
		{
			try { am.setBluetoothScoOn(false); am.stopBluetoothSco (); }
			catch (Exception e) {};
		}
		Log.i("AudioMode Restore now", oldAudioMode + "-" + oldRingerMode + "-" + isSpeakerPhoneOn);  
	}



	public static void setCallMode(int mode) {
		
		Log.e("mode--------> ", "mode  -------------->   ::  "+mode);

		AudioManager am = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);

		if (am.isBluetoothA2dpOn () || am.isBluetoothScoOn() )
		{
			try { am.setBluetoothScoOn(true); am.startBluetoothSco (); }
			catch (Exception e) {};
		}
		
				
		// Mode 1 selects MODE_IN_COMMUNICATION and 2 selects MODE_IN_CALL; 3 or any other value
		// leaves the mode unchanged.
		switch (mode) {
		
		case 1:
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			break;

		case 2:
			
			// On Samsung devices the mode is first set to MODE_IN_COMMUNICATION, but every device
			// finishes in MODE_IN_CALL.
			if(isSamsung())
			{
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			
			am.setMode(AudioManager.MODE_IN_CALL);
			
			
			break;

		case 3:
			break;

		}
	}


	MediaPlayer mp = null;
	/**
	 * Each call first stops and releases the previous player.
	 */
	public void startRinging() 
	{
		try {
			stopRinging();
			mp = MediaPlayer.create(MainActivity.mContext,
					Settings.System.DEFAULT_RINGTONE_URI);
			mp.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void stopRinging() {

		
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}

	}
	
		
	public static void playNotify() {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(MainActivity.mContext,
					notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void calleeRingingStart() {

		// The tone generator is created once, on the music stream at full volume, and reused by
		// later calls.
		if (ringToneGenerator == null)
		{
			ringToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}

		ringToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	public static void calleeRingingStop() {

	}

	
	public static boolean isSamsung ()
	{
		try
		{
			// Matches any manufacturer string that contains samsung in any letter case; an
			// exception yields false.
			if (android.os.Build.MANUFACTURER.toLowerCase().indexOf ("samsung") != -1)
			{	return true;}
		}
		catch (Exception e)
		{}
		
		return false;
	}
}

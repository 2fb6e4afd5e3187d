package host;

// Stands in for two parts of Android's host that Robolectric gets wrong (registered in robolectric.properties):
// a broadcast carries a copy of its Intent, and an AudioTrack plays the shorts written to it.

import android.content.Intent;
import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;

public class HostShadows {

	private static short[] written = new short[0];

	/** The samples that the app's AudioTracks played since the last call. */
	public static synchronized short[] played() {
		short[] samples = written;
		written = new short[0];
		return samples;
	}

	/** Robolectric's AudioTrack drops audio written as shorts; this one keeps it. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (HostShadows.class) {
				written = Arrays.copyOf(written, written.length + size);
				System.arraycopy(data, offset, written, written.length - size, size);
			}
			return size;
		}
	}

	/** Android copies a broadcast's Intent when it is sent; Robolectric delivers the sender's own, which it may change meanwhile. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Broadcasts extends ShadowContextImpl {

		@Implementation
		@Override
		protected void sendBroadcast(Intent intent) {
			super.sendBroadcast(new Intent(intent));
		}
	}
}

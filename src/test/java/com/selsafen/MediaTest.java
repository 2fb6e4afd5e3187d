/*
 * Tests the media layer against a plain UDP socket on loopback. It covers the RTP sender and
 * receiver, codec choice from an SDP offer, the PCMU table, DTMF event packets, a GSM round trip
 * and the volume boosts. The peer socket plays the remote party: packets it receives are read as
 * unsigned bytes so header fields compare as ints, and packets it sends are built by hand. Audio
 * the app plays is read back through HostShadows.played().
 */
package com.selsafen;

import static org.junit.Assert.*;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.RTPReveiver;
import com.selsafen.sip.media.RTPSender;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.zoolu.sdp.SessionDescriptor;

import host.HostShadows;

/** The media pieces over sockets on 127.0.0.1, and the rules they rest on. */
public class MediaTest extends AppHarness {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	DatagramSocket peer;

	@Before
	public void openPeer() throws Exception {
		MainActivity.mContext = app;
		peer = new DatagramSocket(0, LOOPBACK);
		// A 3 s timeout turns a missing packet into an exception instead of a hung test.
		peer.setSoTimeout(3000);
		HostShadows.played();
	}

	@After
	public void closePeer() {
		peer.close();
		// boostsClampLoudSamplesAtBothEnds sets these statics; resetting them here keeps them out
		// of later tests.
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
	}

	static Codecs.Map codec(String formats) {
		// A minimal SDP with only the audio line; the port is never used, and only the format list
		// decides.
		return Codecs.getCodec(new SessionDescriptor("v=0\r\nm=audio 4000 RTP/AVP " + formats + "\r\n"));
	}

	/** A packet from the peer socket, its bytes unsigned. */
	int[] receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		peer.receive(p);
		int[] bytes = new int[p.getLength()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = p.getData()[i] & 0xFF;
		return bytes;
	}

	static short decode(int coded) {
		short[] lin = new short[1];
		// Twelve zero bytes fill the RTP header slot, because decode reads the payload from offset
		// 12, as pcmuCodesKnownMuLawValues shows.
		Codecs.get(0).decode(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) coded }, lin, 1);
		return lin[0];
	}

	/** A packet of that payload type to that port, 160 times one PCMU byte. */
	void send(int port, int payloadType, int coded) throws Exception {
		byte[] packet = new byte[172];
		// The fill also covers the sequence, timestamp and SSRC fields; only the version and
		// payload type bytes are then set properly.
		Arrays.fill(packet, (byte) coded);
		packet[0] = (byte) 0x80;
		packet[1] = (byte) payloadType;
		peer.send(new DatagramPacket(packet, 172, LOOPBACK, port));
	}

	@Test
	public void rtpSenderAndReceiverCarryAudioOverSockets() throws Exception {
		DatagramSocket own = new DatagramSocket(), other = new DatagramSocket(0, LOOPBACK);
		RTPSender sender = new RTPSender("127.0.0.1", peer.getLocalPort(), own, codec("0"));
		sender.start();
		for (int i = 0; i < 3; i++) {
			int[] p = receive();
			// 160 samples of the tone (peak 8000); version 2, payload 0, sequence number, timestamp
			int peak = 0;
			for (int j = 12; j < p.length; j++)
				peak = Math.max(peak, Math.abs(decode(p[j])));
			assertEquals(8000, peak, 1000);
			// The sequence number is i and the timestamp is 160 times i; for example, i 2 gives
			// timestamp 320, whose low bytes are 1 and 64.
			assertArrayEquals(new int[] { 0x80, 0, 0, i, 0, 0, 160 * i >> 8, 160 * i & 0xFF }, Arrays.copyOf(p, 8));
			assertEquals(172, p.length);
		}
		// a failed send ends the sender
		own.close();
		sender.join(2000);
		assertFalse(sender.isAlive());

		// comfort noise (payload 13) is skipped, PCMU played
		RTPReveiver receiver = new RTPReveiver(other, codec("0"));
		receiver.start();
		// A payload-13 packet first, then a PCMU packet of 0xCE, which decodes to 988 as
		// pcmuCodesKnownMuLawValues shows; only the second packet's 160 samples may be played.
		send(other.getLocalPort(), 13, 0);
		send(other.getLocalPort(), 0, 0xCE);
		// Gives the receiver thread time to take both packets before it is ended.
		Thread.sleep(500);
		receiver.end();
		other.close();
		short[] played = HostShadows.played();
		assertEquals(160, played.length);
		assertEquals(988, played[159]);
	}

	@Test
	public void codecIsTheFirstOfferedPayloadThisSideOffers() {
		assertEquals(0, codec("0 3 101").number);
		// No codec is chosen for 18, so the next offered format, 3, wins.
		assertSame(Codecs.get(3), codec("18 3 0").codec);
		// None of 18, 8 or 101 yields a codec here, so the result is null and there is no
		// fallback.
		assertNull(codec("18 8 101"));
		assertNull(Codecs.getCodec(new SessionDescriptor("v=0\r\n")));
	}

	@Test
	public void pcmuCodesKnownMuLawValues() {
		Codec pcmu = Codecs.get(0);
		byte[] coded = new byte[17];
		// Encoding writes from offset 12, leaving room for the RTP header.
		assertEquals(5, pcmu.encode(new short[] { 0, 1000, -1000, 32767, -32768 }, 0, coded, 5));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80, 0 }, Arrays.copyOfRange(coded, 12, 17));
		short[] lin = new short[5];
		assertEquals(5, pcmu.decode(coded, lin, 5));
		// The round trip shows mu-law's loss: 1000 comes back as 988, and both extremes come back
		// as ±32124, the largest magnitude mu-law holds.
		assertArrayEquals(new short[] { 0, 988, -988, 32124, -32124 }, lin);
	}

	@Test
	public void dtmfDigitGoesAsSixEventPackets() throws Exception {
		RtpPlayer player = new RtpPlayer(0, "127.0.0.1", peer.getLocalPort(), codec("0"), 0, 2);
		// sendDTMF sends the digits queued here and then empties dtmfString, as the check after
		// the loop confirms.
		RtpPlayer.setDTMF("#");
		player.sendDTMF();
		int[] first = receive();
		for (int i = 0; i < 6; i++) {
			int[] p = i == 0 ? first : receive();
			// marker on the first, one timestamp, event 11, end bit on the last, duration growing by 160
			assertEquals((i == 0 ? 0x80 : 0) | 101, p[1]);
			assertArrayEquals(Arrays.copyOfRange(first, 4, 8), Arrays.copyOfRange(p, 4, 8));
			// 11 is the telephone-event code for "#".
			assertEquals(11, p[12]);
			assertEquals(i == 5 ? 0x80 : 0, p[13] & 0x80);
			// Duration grows by 160 timestamp units per packet, so the sixth packet reaches 960.
			assertEquals(160 * (i + 1), p[14] << 8 | p[15]);
		}
		assertEquals("", RtpPlayer.dtmfString);
		player.stop();
		player.close(player.handle);
	}

	@Test
	public void gsmCarriesTheToneOutAndBack() throws Exception {
		// Opening and closing a socket finds a port that is free at that moment, which the player
		// then binds.
		DatagramSocket s = new DatagramSocket();
		int port = s.getLocalPort();
		s.close();
		RtpPlayer player = new RtpPlayer(port, "127.0.0.1", peer.getLocalPort(), codec("3"), 0, 2);
		player.start();
		// 33-byte GSM frames of payload 3, each sent back to be decoded and played
		for (int i = 0; i < 12; i++) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			peer.receive(p);
			assertEquals(3, p.getData()[1]);
			assertEquals(12 + 33, p.getLength());
			// Each frame is echoed to the player's own port, so the player decodes and plays its
			// own tone.
			peer.send(new DatagramPacket(p.getData(), p.getLength(), LOOPBACK, port));
		}
		Thread.sleep(300);
		player.stop();
		short[] played = HostShadows.played();
		// Twelve 33-byte frames decode to twelve frames of 160 samples each.
		assertEquals(12 * 160, played.length);
		int peak = 0;
		// Only samples from 960 on, the last six frames, are measured against the expected peak.
		for (int i = 960; i < played.length; i++)
			peak = Math.max(peak, Math.abs(played[i]));
		assertEquals(8000, peak, 1500);
	}

	@Test
	public void boostsClampLoudSamplesAtBothEnds() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? 30000 : -30000);
				return size;
			}
		});
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = true;
		SettingsActivity.volume_boost = SettingsActivity.spk_volume_boost = 2;
		DatagramSocket s = new DatagramSocket();
		int port = s.getLocalPort();
		s.close();
		RtpPlayer player = new RtpPlayer(port, "127.0.0.1", peer.getLocalPort(), codec("0"), 0, 2);
		player.start();
		int[] heard = receive();
		// The doubled mic samples saturate, so they encode to mu-law's extremes, which decode to
		// ±32124.
		assertEquals(32124, decode(heard[12]));
		assertEquals(-32124, decode(heard[13]));

		// PCMU 0 decodes to -32124 and 0x80 to 32124. Doubled, each exceeds the short range and is
		// clamped; the first sample of each packet is checked below.
		send(port, 0, 0);
		send(port, 0, 0x80);
		Thread.sleep(300);
		player.stop();
		short[] played = HostShadows.played();
		assertEquals(320, played.length);
		assertEquals(Short.MIN_VALUE, played[0]);
		assertEquals(Short.MAX_VALUE, played[160]);
	}
}

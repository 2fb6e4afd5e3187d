package com.selsafen.sip.codecs;

import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

import java.util.Vector;

/**
 * The codecs this side knows, and the choice of one from an SDP.
 */
public class Codecs {

	/**
	 * Array order is the order of preference in the offer.
	 */
	private static final CodecBase[] codecs = { new PCMU(), new GSM(), new G729() };

	/** A codec with the payload number it goes by. */
	public static class Map {
		public Codec codec;
		public int number;
	}

	/** Payload numbers to offer, in order of preference. */
	public static int[] getCodecs() {
		int n = 0;
		int[] numbers = new int[codecs.length];
		// Sized for every codec; only the first n slots are filled, then copied out.
		for (CodecBase c : codecs)
			if (c.offered)
				numbers[n++] = c.number();
		int[] offer = new int[n];
		System.arraycopy(numbers, 0, offer, 0, n);
		return offer;
	}

	/** The codec for a payload number, null when none. */
	public static Codec get(int payload) {
		// The first codec with that number wins, offered or not.
		for (CodecBase c : codecs)
			if (c.number() == payload)
				return (Codec) c;
		return null;
	}

	/** The first payload of the SDP's audio media that this side offers; null when none. */
	public static Map getCodec(SessionDescriptor sdp) {
		MediaDescriptor m = sdp.getMediaDescriptor("audio");
		if (m == null)
			return null;
		Vector<String> formats = m.getMedia().getFormatList();
		int[] offer = getCodecs();
		// The SDP's format order decides: formats "8 0" give 0 when 8 is not among the offered
		// numbers.
		for (String f : formats)
			for (int number : offer)
				if (f.equals(String.valueOf(number))) {
					Map map = new Map();
					map.codec = get(number);
					map.number = number;
					return map;
				}
		return null;
	}
}

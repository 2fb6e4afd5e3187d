package com.selsafen.sip.codecs;

/**
 * An audio codec. Encoded arrays keep the 12-byte RTP header first: encode writes from index 12,
 * decode reads from index 12.
 */
public interface Codec {

	void init();

	int decode(byte[] enc, short[] lin, int frames);

	/**
	 * offset indexes lin only; enc positions start after the header.
	 */
	int encode(short[] lin, int offset, byte[] enc, int frames);

	int samp_rate();

	int number();

	String userName();
}

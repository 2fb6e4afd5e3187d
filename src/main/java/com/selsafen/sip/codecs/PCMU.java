/*
 * Converts between 16-bit linear samples and one-byte mu-law values, one byte per sample, with
 * encoded bytes placed after the 12-byte RTP header. init() has nothing to prepare, and encode and
 * decode return the frame count they were given.
 */
package com.selsafen.sip.codecs;

/**
 * G.711 mu-law, payload number 0, 8000 Hz.
 */
class PCMU extends CodecBase implements Codec {

	static final int BIAS = 0x84;
	static final int CLIP = 32635;

	PCMU() {
		CODEC_NAME = "PCMU";
		CODEC_USER_NAME = "PCMU";
		CODEC_DESCRIPTION = "64kbit";
		CODEC_NUMBER = 0;
		CODEC_DEFAULT_SETTING = "always";
		loaded = true;
		super.update();
	}

	/**
	 * Worked example for 1000: it is biased to 1132, whose highest set bit is bit 10, so exponent
	 * becomes 3. The mantissa is (1132 >> 6) & 0x0F = 1, and the result is ~0x31, which is 0xCE.
	 */
	static byte linear2ulaw(int pcm) {
		int sign = 0;
		if (pcm < 0) {
			sign = 0x80;
			pcm = -pcm;
		}
		// Clipping keeps pcm + BIAS at or below 0x7FFF, so the exponent loop that starts at mask
		// 0x4000 always finds the top bit.
		if (pcm > CLIP)
			pcm = CLIP;
		pcm += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulaw2linear(byte ulaw) {
		int u = ~ulaw & 0xFF;
		// Undoes the steps. For 0xCE, u is 0x31, ((1 << 3) + 132) << 3 = 1120, and removing the
		// bias gives 988, so 1000 comes back as 988.
		int sample = ((((u & 0x0F) << 3) + BIAS) << ((u >> 4) & 7)) - BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}

	public int decode(byte[] enc, short[] lin, int frames) {
		for (int i = 0; i < frames; i++)
			lin[i] = ulaw2linear(enc[i + 12]);
		return frames;
	}

	public int encode(short[] lin, int offset, byte[] enc, int frames) {
		for (int i = 0; i < frames; i++)
			enc[i + 12] = linear2ulaw(lin[i + offset]);
		return frames;
	}

	public void init() {
	}
}

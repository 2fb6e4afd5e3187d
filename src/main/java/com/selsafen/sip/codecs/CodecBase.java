package com.selsafen.sip.codecs;

/**
 * What the codecs share: their names, payload number, default setting and sample rate.
 */
public class CodecBase {

	String CODEC_NAME;
	String CODEC_USER_NAME;
	String CODEC_DESCRIPTION;
	int CODEC_NUMBER;
	/**
	 * 8000 Hz unless a subclass sets another rate.
	 */
	int CODEC_SAMPLE_RATE = 8000;
	/** "never" keeps the codec out of the offer. */
	String CODEC_DEFAULT_SETTING;

	/**
	 * Stays false until update() runs, so a codec that never calls it is never offered.
	 */
	boolean offered = false;
	boolean loaded = false;

	/** Applies the settings that the subclass has just filled in. */
	void update() {
		// Only the exact string "never" turns the offer off; a null setting is offered.
		offered = !"never".equals(CODEC_DEFAULT_SETTING);
	}

	/** True once the codec's coder is there; a Java codec sets it, a native one never loads. */
	public boolean isLoaded() {
		return loaded;
	}

	public int samp_rate() {
		return CODEC_SAMPLE_RATE;
	}

	public int number() {
		return CODEC_NUMBER;
	}

	public String userName() {
		return CODEC_USER_NAME;
	}
}

package com.selsafen.sip.net;

/**
 * An RTP packet over a byte buffer: the 12-byte header (version 2, no CSRC) and then the payload.
 */
public class RtpPacket {

	static final int HEADER_LENGTH = 12;

	byte[] packet;
	int packet_len;

	/** A length under 12 starts a new packet with an empty header. */
	public RtpPacket(byte[] buffer, int length) {
		packet = buffer;
		packet_len = length;
		// Anything shorter than the header counts as a new packet, so the buffer must hold at
		// least 12 bytes.
		if (packet_len < HEADER_LENGTH) {
			packet_len = HEADER_LENGTH;
			for (int i = 0; i < HEADER_LENGTH; i++)
				packet[i] = 0;
			// 0x80 is version 2 with no padding, extension or CSRC.
			packet[0] = (byte) 0x80;
		}
	}

	public int getPayloadType() {
		return packet[1] & 0x7F;
	}

	public void setPayloadType(int type) {
		// Keeps the marker bit, the top bit of this byte.
		packet[1] = (byte) ((packet[1] & 0x80) | (type & 0x7F));
	}

	public int getPayloadLength() {
		return packet_len - HEADER_LENGTH;
	}

	public void setPayloadLength(int length) {
		// Not checked against the buffer's size.
		packet_len = HEADER_LENGTH + length;
	}

	public void setSequenceNumber(int seq) {
		packet[2] = (byte) (seq >> 8);
		// Only the low 16 bits go out: 65536 is written as 0.
		packet[3] = (byte) seq;
	}

	public void setTimestamp(long timestamp) {
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
	}
}

package com.selsafen.sip.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends and receives RtpPackets over a DatagramSocket.
 */
public class RtpSocket {

	DatagramSocket socket;
	InetAddress r_addr;
	int r_port;

	/** A socket that only receives. */
	public RtpSocket(DatagramSocket socket) {
		// No remote address and port 0, so this socket is for receive() only.
		this(socket, null, 0);
	}

	public RtpSocket(DatagramSocket socket, InetAddress remote_address, int remote_port) {
		this.socket = socket;
		this.r_addr = remote_address;
		this.r_port = remote_port;
	}

	/** Sends header and payload to the peer. */
	public void send(RtpPacket rtp_packet) throws IOException {
		// Only packet_len bytes of the buffer are sent.
		socket.send(new DatagramPacket(rtp_packet.packet, rtp_packet.packet_len, r_addr, r_port));
	}

	/** Receives one datagram into the packet's buffer and sets its length. */
	public void receive(RtpPacket rtp_packet) throws IOException {
		// A datagram longer than the buffer is cut to the buffer's length.
		DatagramPacket datagram = new DatagramPacket(rtp_packet.packet, rtp_packet.packet.length);
		socket.receive(datagram);
		// May be under 12; the header is not checked here.
		rtp_packet.packet_len = datagram.getLength();
	}
}

// Stands in for the MjSIP stack: the UDP transport that sends SIP messages and hands received ones to their listeners.
package org.zoolu.sip.provider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;

/**
 * Listeners are kept by key: a method name ("MESSAGE", "INVITE" for the CallWatcher), a Call-ID (a live call) or
 * "branch method" (a client transaction). A response goes to its transaction; a request to its call, else to the
 * listener of its method.
 */
public class SipProvider implements Runnable {

	private String ip;
	private int port;
	private DatagramSocket socket;
	private SipURL outboundProxy;
	private Hashtable<MethodId, SipProviderListener> listeners = new Hashtable<MethodId, SipProviderListener>();

	/** Binds UDP on all addresses at that port; ip is the address written into Via and Contact. */
	public SipProvider(String ip, int port) {
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			throw new RuntimeException(e);
		}
		this.ip = ip;
		this.port = socket.getLocalPort();
		Thread thread = new Thread(this, "SipProvider " + this.port);
		thread.setDaemon(true);
		thread.start();
	}

	/** "ip:port" for Via. */
	public String getViaAddress() {
		return ip + ":" + port;
	}

	public String getContactAddress(String user) {
		return "sip:" + user + "@" + ip + ":" + port;
	}

	/** Requests go there when it has a host; null clears it. */
	public void setOutboundProxy(SipURL proxy) {
		outboundProxy = proxy;
	}

	public void addSelectiveListener(MethodId id, SipProviderListener listener) {
		listeners.put(id, listener);
	}

	/** Removes the listener only when it is still the one under that key. */
	public void removeSelectiveListener(MethodId id, SipProviderListener listener) {
		listeners.remove(id, listener);
	}

	public void sendMessage(Message msg) {
		try {
			String host;
			int port;
			if (msg.isRequest()) {
				boolean proxy = outboundProxy != null && outboundProxy.getHost() != null && outboundProxy.getHost().length() > 0;
				SipURL to = proxy ? outboundProxy : msg.getRequestURI();
				host = to.getHost();
				port = to.getPort();
			} else {
				Header via = msg.getHeader("Via");
				String v = via.getValue();
				SipURL sentBy = new SipURL(v.substring(v.indexOf(' ') + 1).split(";")[0]);
				String received = via.getParameter("received"), rport = via.getParameter("rport");
				host = received != null && received.length() > 0 ? received : sentBy.getHost();
				port = rport != null && rport.length() > 0 ? Integer.parseInt(rport) : sentBy.getPort();
			}
			byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Closes the socket, which ends the receive thread. */
	public void halt() {
		socket.close();
	}

	public void run() {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Message msg = new Message(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				SipProviderListener listener;
				if (!msg.isRequest()) {
					listener = listeners.get(new MethodId(msg.getHeader("Via").getParameter("branch") + " " + msg.getMethod()));
				} else {
					listener = listeners.get(new MethodId(msg.getCallIdHeader().getCallId()));
					if (listener == null)
						listener = listeners.get(new MethodId(msg.getMethod()));
				}
				if (listener != null)
					listener.onReceivedMessage(this, msg);
			} catch (Throwable e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}
}

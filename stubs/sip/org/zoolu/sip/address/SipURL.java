// Stands in for the MjSIP stack: a sip: address "sip:user@host:port".
package org.zoolu.sip.address;

public class SipURL {

	private String user;
	private String host;
	private int port = -1;

	/** Parses "sip:user@host:port", "user@host" or "host:port"; parameters are dropped. */
	public SipURL(String url) {
		String s = url.trim();
		if (s.startsWith("sip:"))
			s = s.substring(4);
		// Parameters such as ;transport are cut off in this stub, unlike MjSIP, whose SipURL keeps
		// and exposes them.
		if (s.indexOf(';') >= 0)
			s = s.substring(0, s.indexOf(';'));
		int at = s.indexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			s = s.substring(at + 1);
		}
		int colon = s.indexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(s.substring(colon + 1).trim());
			s = s.substring(0, colon);
		}
		host = s;
	}

	public SipURL(String user, String host) {
		this(user, host, -1);
	}

	public SipURL(String host, int port) {
		this(null, host, port);
	}

	public SipURL(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
	}

	public String getUserName() {
		return user;
	}

	public String getHost() {
		return host;
	}

	/** 5060 when the address has none. */
	public int getPort() {
		return port > 0 ? port : 5060;
	}

	public String toString() {
		return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
	}
}

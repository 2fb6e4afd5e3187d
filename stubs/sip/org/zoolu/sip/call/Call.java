// Stands in for the MjSIP stack: the state and session descriptions of a call, and the digest answer to a challenge.
package org.zoolu.sip.call;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

public class Call {

	static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, ACTIVE = 3, CLOSED = 4;

	protected SipProvider provider;
	volatile int state = IDLE;
	String localSdp;
	String remoteSdp;

	/** True while an outgoing INVITE waits for its final answer. */
	public boolean isOutgoing() {
		return state == OUTGOING;
	}

	/** True while an incoming call rings. */
	public boolean isIncoming() {
		return state == INCOMING;
	}

	public boolean isActive() {
		return state == ACTIVE;
	}

	public String getLocalSessionDescriptor() {
		return localSdp;
	}

	public String getRemoteSessionDescriptor() {
		return remoteSdp;
	}

	static long cseq(Message msg) {
		return Long.parseLong(msg.getHeader("CSeq").getValue().trim().split("\\s+")[0]);
	}

	/**
	 * The request again, with a new branch, that CSeq number and the MD5 digest answer to the 401/407 challenge (the
	 * challenge's realm when it names one, else the given realm).
	 */
	static Message authorize(SipProvider provider, Message req, Message challenge, long cseq, String user, String realm,
			String passwd) {
		boolean proxy = challenge.getStatusCode() == 407;
		String c = challenge.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate").getValue();
		if (param(c, "realm") != null)
			realm = param(c, "realm");
		String nonce = param(c, "nonce"), opaque = param(c, "opaque");
		String method = req.getMethod(), uri = req.getRequestURI().toString();
		// The digest here never uses qop, cnonce or nc. MjSIP, by contrast, also answers
		// challenges that offer qop=auth.
		String response = md5(md5(user + ":" + realm + ":" + passwd) + ":" + nonce + ":" + md5(method + ":" + uri));
		Message m = new Message(req.toString());
		m.removeHeader("Via");
		m.addHeader(MessageFactory.createViaHeader(provider), true);
		m.removeHeader("CSeq");
		m.addHeader(new Header("CSeq", cseq + " " + method), false);
		m.addHeader(new Header(proxy ? "Proxy-Authorization" : "Authorization", "Digest username=\"" + user + "\", realm=\""
				+ realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"
				+ (opaque != null ? ", opaque=\"" + opaque + "\"" : "")), false);
		return m;
	}

	private static String param(String challenge, String name) {
		Matcher m = Pattern.compile("[\\s,]" + name + "=\"?([^\",]*)").matcher(" " + challenge);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

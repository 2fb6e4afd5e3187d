// Stands in for the MjSIP stack: builds SIP requests and responses.
package org.zoolu.sip.message;

import java.util.Random;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {

	private static final Random random = new Random();

	/** A random hex string for Call-IDs, tags and branches. */
	public static String randomId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** A Via of this provider with a new branch. */
	public static Header createViaHeader(SipProvider provider) {
		return new Header("Via", "SIP/2.0/UDP " + provider.getViaAddress() + ";branch=z9hG4bK" + randomId());
	}

	/** A request with all its fields given; to, from and contact are header values (contact may be null). */
	public static Message createRequest(SipProvider provider, String method, SipURL uri, String to, String from, String contact,
			String callId, long cseq, String type, String body) {
		Message m = new Message(method + " " + uri + " SIP/2.0");
		m.addHeader(createViaHeader(provider), false);
		m.addHeader(new Header("Max-Forwards", "70"), false);
		m.addHeader(new Header("To", to), false);
		m.addHeader(new Header("From", from), false);
		m.addHeader(new Header("Call-ID", callId), false);
		m.addHeader(new Header("CSeq", cseq + " " + method), false);
		if (contact != null)
			m.addHeader(new Header("Contact", contact), false);
		m.setBody(type, body);
		return m;
	}

	// a request that starts a new Call-ID, with a new From tag
	private static Message createRequest(SipProvider provider, String method, SipURL uri, NameAddress to, NameAddress from,
			NameAddress contact, String type, String body) {
		String c = contact != null ? contact.toString() : "<" + provider.getContactAddress(from.getAddress().getUserName()) + ">";
		return createRequest(provider, method, uri, to.toString(), from + ";tag=" + randomId(), c, randomId(), 1, type, body);
	}

	public static Message createRequest(SipProvider provider, String method, NameAddress to, NameAddress from, String body) {
		return createRequest(provider, method, to.getAddress(), to, from, null, "text/plain", body);
	}

	public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from, String subject, String type,
			String body) {
		Message m = createRequest(provider, "MESSAGE", to.getAddress(), to, from, null, type, body);
		m.addHeader(new Header("Subject", subject), false);
		return m;
	}

	public static Message createSubscribeRequest(SipProvider provider, SipURL uri, NameAddress to, NameAddress from,
			NameAddress contact, String event, String id, String type, String body) {
		Message m = createRequest(provider, "SUBSCRIBE", uri, to, from, contact, type, body);
		m.addHeader(new Header("Event", event + (id != null ? ";id=" + id : "")), false);
		m.addHeader(new Header("Expires", "3600"), false);
		return m;
	}

	public static Message createInviteRequest(SipProvider provider, SipURL uri, NameAddress to, NameAddress from,
			NameAddress contact, String sdp) {
		return createRequest(provider, "INVITE", uri, to, from, contact, "application/sdp", sdp);
	}

	/** Copies Via, From, To (with a tag made from the Call-ID when it has none), Call-ID and CSeq; contact may be null. */
	public static Message createResponse(Message req, int code, String reason, NameAddress contact) {
		Message m = new Message("SIP/2.0 " + code + " " + reason);
		for (Header h : req.headers)
			if (h.getName().equalsIgnoreCase("Via"))
				m.addHeader(h, false);
		String to = req.getToHeader().getValue();
		if (to.indexOf(";tag=") < 0)
			to += ";tag=" + Integer.toHexString(req.getCallIdHeader().getCallId().hashCode());
		m.addHeader(new Header("To", to), false);
		m.addHeader(req.getFromHeader(), false);
		m.addHeader(req.getCallIdHeader(), false);
		m.addHeader(req.getHeader("CSeq"), false);
		if (contact != null)
			m.addHeader(new Header("Contact", contact.toString()), false);
		return m;
	}
}

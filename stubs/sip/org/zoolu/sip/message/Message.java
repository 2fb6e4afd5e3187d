// Stands in for the MjSIP stack: a SIP request or response (start line, headers, body).
package org.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;

public class Message {

	private String firstLine;
	Vector<Header> headers = new Vector<Header>();
	private String body = "";

	/** Parses a whole datagram; Content-Length is left out and computed again when printed. */
	public Message(String text) {
		int end = text.indexOf("\r\n\r\n"), skip = 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			skip = 2;
		}
		if (end >= 0)
			body = text.substring(end + skip);
		String[] lines = (end >= 0 ? text.substring(0, end) : text).split("\r?\n");
		firstLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			String name = colon > 0 ? lines[i].substring(0, colon).trim() : "";
			if (colon > 0 && !name.equalsIgnoreCase("Content-Length"))
				headers.add(new Header(name, lines[i].substring(colon + 1).trim()));
		}
	}

	public boolean isRequest() {
		return !firstLine.startsWith("SIP/");
	}

	public String getFirstLine() {
		return firstLine;
	}

	/** The request method; for a response, the method of its CSeq. */
	public String getMethod() {
		return isRequest() ? word(firstLine, 0) : word(getHeader("CSeq").getValue(), 1);
	}

	public int getStatusCode() {
		return isRequest() ? 0 : Integer.parseInt(word(firstLine, 1));
	}

	public String getReason() {
		int i = firstLine.indexOf(' ', firstLine.indexOf(' ') + 1);
		return isRequest() || i < 0 ? "" : firstLine.substring(i + 1);
	}

	public SipURL getRequestURI() {
		return new SipURL(word(firstLine, 1));
	}

	/** The first header of that name, null when none. */
	public Header getHeader(String name) {
		for (Header h : headers)
			if (h.getName().equalsIgnoreCase(name))
				return h;
		return null;
	}

	/** On top: before the first header of that name (or first of all); else at the end. */
	public void addHeader(Header header, boolean top) {
		if (!top) {
			headers.add(header);
			return;
		}
		Header first = getHeader(header.getName());
		headers.add(first != null ? headers.indexOf(first) : 0, header);
	}

	public void removeHeader(String name) {
		headers.remove(getHeader(name));
	}

	public String getBody() {
		return body;
	}

	/** Sets the body and its Content-Type; a null or empty body removes both. */
	public void setBody(String type, String body) {
		removeHeader("Content-Type");
		this.body = body != null ? body : "";
		if (type != null && this.body.length() > 0)
			addHeader(new Header("Content-Type", type), false);
	}

	/**
	 * Only the full name "Call-ID" matches in this stub, while MjSIP also looks for the compact
	 * form "i". A message that uses "i:" gets null here.
	 */
	public Header getCallIdHeader() {
		return getHeader("Call-ID");
	}

	public Header getToHeader() {
		return getHeader("To");
	}

	public Header getFromHeader() {
		return getHeader("From");
	}

	public Header getEventHeader() {
		return getHeader("Event");
	}

	public boolean isSubscribe() {
		return isRequest() && getMethod().equals("SUBSCRIBE");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (Header h : headers)
			sb.append(h).append("\r\n");
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return sb.append(body).toString();
	}

	private static String word(String s, int n) {
		return s.trim().split("\\s+")[n];
	}
}

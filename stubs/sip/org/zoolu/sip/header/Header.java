// Stands in for the MjSIP stack: one SIP header line, name and value.
package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

public class Header {

	private String name;
	private String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** The value of ";param=value" after the address or first field; "" when it has no value, null when absent. */
	public String getParameter(String param) {
		String[] parts = value.substring(value.lastIndexOf('>') + 1).split(";");
		for (int i = 1; i < parts.length; i++) {
			int e = parts[i].indexOf('=');
			if ((e < 0 ? parts[i] : parts[i].substring(0, e)).trim().equalsIgnoreCase(param))
				return e < 0 ? "" : parts[i].substring(e + 1).trim();
		}
		return null;
	}

	/** For To, From and Contact. */
	public NameAddress getNameAddress() {
		return new NameAddress(value);
	}

	/** For Call-ID. */
	public String getCallId() {
		return value;
	}

	/** For Event: the event without its parameters. */
	public String getEvent() {
		return value.split(";")[0].trim();
	}

	public String toString() {
		return name + ": " + value;
	}
}

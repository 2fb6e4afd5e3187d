// Stands in for the MjSIP stack: an address with an optional display name.
package org.zoolu.sip.address;

public class NameAddress {

	private String displayName;
	private SipURL url;

	/** Parses "Name" <sip:...>, Name <sip:...> or a bare address; parameters after it are dropped. */
	public NameAddress(String value) {
		int lt = value.indexOf('<');
		if (lt >= 0) {
			String name = value.substring(0, lt).trim().replace("\"", "");
			displayName = name.length() > 0 ? name : null;
			url = new SipURL(value.substring(lt + 1, value.indexOf('>', lt)));
		} else {
			url = new SipURL(value);
		}
	}

	public NameAddress(SipURL url) {
		this.url = url;
	}

	public SipURL getAddress() {
		return url;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String toString() {
		return (displayName != null ? "\"" + displayName + "\" " : "") + "<" + url + ">";
	}
}

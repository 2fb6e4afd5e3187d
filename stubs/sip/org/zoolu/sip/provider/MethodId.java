// Stands in for the MjSIP stack: the key a listener is added under in the SipProvider.
package org.zoolu.sip.provider;

public class MethodId {

	private String id;

	public MethodId(String id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		return o instanceof MethodId && ((MethodId) o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}

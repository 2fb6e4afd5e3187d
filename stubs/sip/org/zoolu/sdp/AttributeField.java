// Stands in for the MjSIP stack: an SDP "a=name:value" line.
package org.zoolu.sdp;

public class AttributeField {

	private String name;
	private String value;

	public AttributeField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value != null ? name + ":" + value : name;
	}
}

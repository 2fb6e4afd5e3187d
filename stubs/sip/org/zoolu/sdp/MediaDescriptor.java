// Stands in for the MjSIP stack: one SDP media, its m= line and a= lines.
package org.zoolu.sdp;

import java.util.Vector;

public class MediaDescriptor {

	private MediaField media;
	Vector<AttributeField> attributes;

	MediaDescriptor(MediaField media, Vector<AttributeField> attributes) {
		this.media = media;
		this.attributes = attributes;
	}

	public MediaField getMedia() {
		return media;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("m=").append(media).append("\r\n");
		for (AttributeField a : attributes)
			sb.append("a=").append(a).append("\r\n");
		return sb.toString();
	}
}

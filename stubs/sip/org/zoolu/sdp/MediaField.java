// Stands in for the MjSIP stack: an SDP "m=" line.
package org.zoolu.sdp;

import java.util.Vector;

public class MediaField {

	private String media;
	private int port;
	int num;
	String transport;
	private Vector<String> formats;

	public MediaField(String media, int port, int num, String transport, Vector<String> formats) {
		this.media = media;
		this.port = port;
		this.num = num;
		this.transport = transport;
		this.formats = formats;
	}

	public String getMedia() {
		return media;
	}

	public int getPort() {
		return port;
	}

	public Vector<String> getFormatList() {
		return formats;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(media).append(' ').append(port).append(num > 1 ? "/" + num : "").append(' ').append(transport);
		for (String f : formats)
			sb.append(' ').append(f);
		return sb.toString();
	}
}

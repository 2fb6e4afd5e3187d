// Stands in for the MjSIP stack: an SDP session (v, o, s, c, t lines and its media).
package org.zoolu.sdp;

import java.util.Vector;

/** The session fields are kept as the text after "o=", "s=", "c=" and "t=". */
public class SessionDescriptor {

	private String version = "0";
	private String origin, sessionName, connection, time;
	private Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

	/** Parses SDP text; null or empty gives an empty session. Session a= lines are dropped. */
	public SessionDescriptor(String sdp) {
		if (sdp == null)
			return;
		MediaDescriptor md = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			char type = line.charAt(0);
			String value = line.substring(2).trim();
			if (type == 'm') {
				String[] w = value.split("\\s+");
				String[] port = w[1].split("/");
				Vector<String> formats = new Vector<String>();
				for (int i = 3; i < w.length; i++)
					formats.add(w[i]);
				md = new MediaDescriptor(new MediaField(w[0], Integer.parseInt(port[0]), port.length > 1 ? Integer.parseInt(port[1]) : 0,
						w[2], formats), new Vector<AttributeField>());
				media.add(md);
			} else if (type == 'a' && md != null) {
				int colon = value.indexOf(':');
				md.attributes.add(colon < 0 ? new AttributeField(value, null)
						: new AttributeField(value.substring(0, colon), value.substring(colon + 1)));
			} else if (type == 'c' && (md == null || connection == null)) {
				connection = value;
			} else if (md == null) {
				if (type == 'v')
					version = value;
				else if (type == 'o')
					origin = value;
				else if (type == 's')
					sessionName = value;
				else if (type == 't')
					time = value;
			}
		}
	}

	/** A session of that owner at that IPv4 address. */
	public SessionDescriptor(String owner, String address) {
		this(owner + " 0 0 IN IP4 " + address, "-", "IN IP4 " + address, "0 0");
	}

	public SessionDescriptor(String origin, String sessionName, String connection, String time) {
		this.origin = origin;
		this.sessionName = sessionName;
		this.connection = connection;
		this.time = time;
	}

	public void addMedia(MediaField mediaField, Vector<AttributeField> attributes) {
		media.add(new MediaDescriptor(mediaField, attributes));
	}

	public void addMediaDescriptors(Vector<MediaDescriptor> descriptors) {
		media.addAll(descriptors);
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return media;
	}

	/** The first media of that name, null when none. */
	public MediaDescriptor getMediaDescriptor(String name) {
		for (MediaDescriptor md : media)
			if (md.getMedia().getMedia().equals(name))
				return md;
		return null;
	}

	public String getOrigin() {
		return origin;
	}

	public String getSessionName() {
		return sessionName;
	}

	/** "IN IP4 <address>". */
	public String getConnection() {
		return connection;
	}

	public String getTime() {
		return time;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("v=").append(version).append("\r\n");
		if (origin != null)
			sb.append("o=").append(origin).append("\r\n");
		if (sessionName != null)
			sb.append("s=").append(sessionName).append("\r\n");
		if (connection != null)
			sb.append("c=").append(connection).append("\r\n");
		if (time != null)
			sb.append("t=").append(time).append("\r\n");
		for (MediaDescriptor md : media)
			sb.append(md);
		return sb.toString();
	}
}

// Stands in for the MjSIP stack: the SDP answer that keeps what both sides offer.
package org.zoolu.sdp;

import java.util.Vector;

public class OfferAnswerModel {

	/**
	 * The local session fields and, for each local media the remote also has, the formats both list (in local order)
	 * with the local attributes; rtpmap and fmtp only for the kept formats.
	 */
	public static SessionDescriptor makeSessionDescriptorProduct(SessionDescriptor local, SessionDescriptor remote) {
		SessionDescriptor product = new SessionDescriptor(local.getOrigin(), local.getSessionName(), local.getConnection(),
				local.getTime());
		for (MediaDescriptor md : local.getMediaDescriptors()) {
			MediaField field = md.getMedia();
			MediaDescriptor other = remote.getMediaDescriptor(field.getMedia());
			if (other == null)
				continue;
			Vector<String> formats = new Vector<String>(field.getFormatList());
			formats.retainAll(other.getMedia().getFormatList());
			if (formats.isEmpty())
				continue;
			Vector<AttributeField> attributes = new Vector<AttributeField>();
			for (AttributeField a : md.attributes) {
				boolean format = a.getName().equals("rtpmap") || a.getName().equals("fmtp");
				if (!format || formats.contains(a.getValue().trim().split("\\s+")[0]))
					attributes.add(a);
			}
			product.addMedia(new MediaField(field.getMedia(), field.getPort(), field.num, field.transport, formats), attributes);
		}
		return product;
	}
}

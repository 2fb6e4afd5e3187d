// Stands in for the MjSIP stack: a call listener that does nothing, to extend.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public abstract class CallListenerAdapter implements ExtendedCallListener {

	public void onCallProgress(Call call, Message resp) {
	}

	public void onCallRinging(Call call, Message resp) {
	}

	public void onCallAccepted(Call call, String sdp, Message resp) {
	}

	public void onCallCancel(Call call, Message cancel) {
	}

	public void onCallClosed(Call call, Message resp) {
	}

	public void onCallBye(Call call, Message bye) {
	}

	public void onCallRefused(Call call, String reason, Message resp) {
	}
}

// Stands in for the MjSIP stack: receives what happens to an ExtendedCall.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public interface ExtendedCallListener {

	void onCallProgress(Call call, Message resp);

	void onCallRinging(Call call, Message resp);

	void onCallAccepted(Call call, String sdp, Message resp);

	void onCallCancel(Call call, Message cancel);

	void onCallClosed(Call call, Message resp);

	void onCallBye(Call call, Message bye);

	void onCallRefused(Call call, String reason, Message resp);
}

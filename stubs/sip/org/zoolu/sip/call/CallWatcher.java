// Stands in for the MjSIP stack: takes new INVITEs and hands them on as incoming calls.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class CallWatcher implements SipProviderListener {

	private SipProvider provider;
	private CallWatcherListener listener;

	public CallWatcher(SipProvider provider, CallWatcherListener listener) {
		this.provider = provider;
		this.listener = listener;
		provider.addSelectiveListener(new MethodId("INVITE"), this);
	}

	/** The call's own events go to the listener too when it listens to calls. */
	public void onReceivedMessage(SipProvider sip_provider, Message invite) {
		ExtendedCall call = new ExtendedCall(provider, invite.getToHeader().getNameAddress(), null, null, null,
				listener instanceof ExtendedCallListener ? (ExtendedCallListener) listener : null);
		call.incoming(invite);
		listener.onNewIncomingCall(this, call, invite.getToHeader().getNameAddress(), invite.getFromHeader().getNameAddress(),
				invite.getBody(), invite);
	}

	public void halt() {
		provider.removeSelectiveListener(new MethodId("INVITE"), this);
	}
}

// Stands in for the MjSIP stack: one call, outgoing or incoming, with its INVITE dialog.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Requests of its dialog come from the provider by Call-ID; answers to its own requests come through their
 * transactions.
 */
public class ExtendedCall extends Call implements SipProviderListener, TransactionClientListener {

	private NameAddress from;
	private String user, realm, passwd;
	private ExtendedCallListener listener;
	private Message invite;
	private TransactionClient inviteClient;
	private boolean authorized;
	private String callId;
	private String localParty, remoteParty;
	private SipURL remoteTarget;
	private long cseq;

	public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd,
			ExtendedCallListener listener) {
		this.provider = provider;
		this.from = from;
		this.user = user;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener != null ? listener : new CallListenerAdapter() {
		};
	}

	/** Sends the INVITE. */
	public void call(Message invite) {
		this.invite = invite;
		callId = invite.getCallIdHeader().getCallId();
		localParty = invite.getFromHeader().getValue();
		remoteParty = invite.getToHeader().getValue();
		remoteTarget = invite.getRequestURI();
		cseq = cseq(invite);
		localSdp = invite.getBody();
		state = OUTGOING;
		provider.addSelectiveListener(new MethodId(callId), this);
		inviteClient = new TransactionClient(provider, invite, this);
		inviteClient.request();
	}

	// a new INVITE that CallWatcher hands over: 100 Trying, and the call rings
	void incoming(Message invite) {
		this.invite = invite;
		callId = invite.getCallIdHeader().getCallId();
		remoteParty = invite.getFromHeader().getValue();
		Header contact = invite.getHeader("Contact");
		remoteTarget = (contact != null ? contact : invite.getFromHeader()).getNameAddress().getAddress();
		remoteSdp = invite.getBody();
		Message trying = MessageFactory.createResponse(invite, 100, "Trying", null);
		localParty = trying.getToHeader().getValue();
		state = INCOMING;
		provider.addSelectiveListener(new MethodId(callId), this);
		provider.sendMessage(trying);
	}

	public void ring() {
		if (state == INCOMING)
			provider.sendMessage(MessageFactory.createResponse(invite, 180, "Ringing", contact()));
	}

	/** Answers a ringing incoming call with 200 OK and that SDP; otherwise only keeps the SDP. */
	public void accept(String sdp) {
		localSdp = sdp;
		if (state != INCOMING)
			return;
		Message ok = MessageFactory.createResponse(invite, 200, "OK", contact());
		ok.setBody("application/sdp", sdp);
		state = ACTIVE;
		// The 200 OK is sent once and never resent while the ACK is awaited. MjSIP, by contrast,
		// retransmits it until the ACK arrives.
		provider.sendMessage(ok);
	}

	public void refuse() {
		if (state != INCOMING)
			return;
		close();
		provider.sendMessage(MessageFactory.createResponse(invite, 603, "Decline", null));
	}

	/** BYE when active, CANCEL when outgoing, a refusal when incoming. */
	public void hangup() {
		if (state == ACTIVE) {
			close();
			new TransactionClient(provider, request("BYE", ++cseq, null, null), this).request();
		} else if (state == OUTGOING) {
			close();
			new TransactionClient(provider, sameBranch("CANCEL", invite.getToHeader().getValue()), this).request();
		} else if (state == INCOMING) {
			refuse();
		}
	}

	/** Sends a DTMF digit as INFO (application/dtmf-relay). */
	public void info(char c, int duration) {
		if (state == ACTIVE)
			new TransactionClient(provider, request("INFO", ++cseq, "application/dtmf-relay",
					"Signal=" + c + "\r\nDuration=" + duration + "\r\n"), this).request();
	}

	private void close() {
		state = CLOSED;
		provider.removeSelectiveListener(new MethodId(callId), this);
	}

	private NameAddress contact() {
		return new NameAddress(provider.getContactAddress(from.getAddress().getUserName()));
	}

	// a request inside the dialog, to the remote Contact
	private Message request(String method, long n, String type, String body) {
		return MessageFactory.createRequest(provider, method, remoteTarget, remoteParty, localParty, null, callId, n, type, body);
	}

	// CANCEL or the ACK of a failure: the INVITE's request-URI, Via and CSeq number
	private Message sameBranch(String method, String to) {
		Message m = MessageFactory.createRequest(provider, method, invite.getRequestURI(), to, localParty, null, callId,
				cseq(invite), null, null);
		m.removeHeader("Via");
		m.addHeader(invite.getHeader("Via"), true);
		return m;
	}

	public void onReceivedMessage(SipProvider sip_provider, Message req) {
		String method = req.getMethod();
		if (method.equals("ACK") || method.equals("INVITE"))
			return;
		provider.sendMessage(MessageFactory.createResponse(req, 200, "OK", null));
		if (method.equals("BYE") && state != CLOSED) {
			close();
			listener.onCallBye(this, req);
		} else if (method.equals("CANCEL") && state == INCOMING) {
			close();
			provider.sendMessage(MessageFactory.createResponse(invite, 487, "Request Terminated", null));
			listener.onCallCancel(this, req);
		}
	}

	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		if (tc != inviteClient || resp.getStatusCode() == 100)
			return;
		if (resp.getBody().length() > 0)
			remoteSdp = resp.getBody();
		if (state != OUTGOING)
			return;
		if (resp.getStatusCode() == 180)
			listener.onCallRinging(this, resp);
		else
			listener.onCallProgress(this, resp);
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		if (resp.getMethod().equals("BYE")) {
			listener.onCallClosed(this, resp);
		} else if (tc == inviteClient) {
			remoteParty = resp.getToHeader().getValue();
			Header contact = resp.getHeader("Contact");
			if (contact != null)
				remoteTarget = contact.getNameAddress().getAddress();
			remoteSdp = resp.getBody();
			provider.sendMessage(request("ACK", cseq(invite), null, null));
			if (state != OUTGOING) {
				// cancelled meanwhile
				new TransactionClient(provider, request("BYE", ++cseq, null, null), this).request();
				return;
			}
			state = ACTIVE;
			listener.onCallAccepted(this, remoteSdp, resp);
		}
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		if (resp.getMethod().equals("BYE")) {
			listener.onCallClosed(this, resp);
		} else if (tc == inviteClient) {
			provider.sendMessage(sameBranch("ACK", resp.getToHeader().getValue()));
			int code = resp.getStatusCode();
			if ((code == 401 || code == 407) && !authorized && user != null && state == OUTGOING) {
				authorized = true;
				invite = authorize(provider, invite, resp, ++cseq, user, realm, passwd);
				inviteClient = new TransactionClient(provider, invite, this);
				inviteClient.request();
			} else if (state == OUTGOING) {
				close();
				listener.onCallRefused(this, resp.getReason(), resp);
			}
		}
	}

	public void onTransTimeout(TransactionClient tc) {
		if (tc.getRequestMessage().getMethod().equals("BYE")) {
			listener.onCallClosed(this, null);
		} else if (tc == inviteClient && state == OUTGOING) {
			close();
			listener.onCallRefused(this, "Timeout", null);
		}
	}
}

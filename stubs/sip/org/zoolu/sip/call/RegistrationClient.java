// Stands in for the MjSIP stack: registers a user at the registrar, answering a digest challenge once.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class RegistrationClient implements TransactionClientListener, Runnable {

	private SipProvider provider;
	private SipURL registrar;
	private NameAddress to;
	private NameAddress contact;
	private String user, realm, passwd;
	private RegistrationClientListener listener;
	private String opcode;
	private String callId = MessageFactory.randomId();
	private String from;
	private long cseq;
	private int expires, renew;
	private volatile boolean looping;
	private Thread thread;

	public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress to, NameAddress from, String user, String realm,
			String passwd, RegistrationClientListener listener) {
		this.provider = provider;
		this.registrar = registrar;
		this.to = to;
		this.from = from + ";tag=" + MessageFactory.randomId();
		this.contact = new NameAddress(provider.getContactAddress(from.getAddress().getUserName()));
		this.user = user;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
	}

	/** Each REGISTER carries "opcode: <opcode>". */
	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	/** Registers now and again every renew seconds until halt(). */
	public void loopRegister(int expires, int renew) {
		this.expires = expires;
		this.renew = renew;
		looping = true;
		thread = new Thread(this, "RegistrationClient");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		while (looping) {
			register(expires);
			try {
				Thread.sleep(renew * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void unregister() {
		register(0);
	}

	public void halt() {
		looping = false;
		if (thread != null)
			thread.interrupt();
	}

	private synchronized void register(int expires) {
		Message req = MessageFactory.createRequest(provider, "REGISTER", registrar, to.toString(), from, contact.toString(),
				callId, ++cseq, null, null);
		req.addHeader(new Header("Expires", String.valueOf(expires)), false);
		if (opcode != null)
			req.addHeader(new Header("opcode", opcode), false);
		new TransactionClient(provider, req, this).request();
	}

	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		listener.onRegistrationSuccess(this, to, contact, resp.getStatusCode() + " " + resp.getReason());
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		Message req = tc.getRequestMessage();
		int code = resp.getStatusCode();
		if ((code == 401 || code == 407) && req.getHeader("Authorization") == null && req.getHeader("Proxy-Authorization") == null) {
			synchronized (this) {
				req = Call.authorize(provider, req, resp, ++cseq, user, realm, passwd);
			}
			new TransactionClient(provider, req, this).request();
		} else {
			listener.onRegistrationFailure(this, to, contact, code + " " + resp.getReason());
		}
	}

	public void onTransTimeout(TransactionClient tc) {
		listener.onRegistrationFailure(this, to, contact, "Timeout");
	}
}

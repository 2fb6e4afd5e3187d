// Stands in for the MjSIP stack: sends a request, resends it over UDP and reports its answers.
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

/**
 * Resends after 500 ms, doubling up to 4 s, until a final answer (for INVITE, until any answer) and reports a
 * timeout after TIMEOUT ms without one.
 */
public class TransactionClient implements SipProviderListener, Runnable {

	/** Milliseconds without a final answer before onTransTimeout. */
	public static long TIMEOUT = 32000;

	private SipProvider provider;
	private Message request;
	private TransactionClientListener listener;
	private MethodId id;
	private boolean done;
	private boolean proceeding;

	public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
		this.provider = provider;
		this.request = request;
		this.listener = listener;
	}

	public Message getRequestMessage() {
		return request;
	}

	public void request() {
		id = new MethodId(request.getHeader("Via").getParameter("branch") + " " + request.getMethod());
		provider.addSelectiveListener(id, this);
		provider.sendMessage(request);
		Thread thread = new Thread(this, "TransactionClient " + request.getMethod());
		thread.setDaemon(true);
		thread.start();
	}

	public void terminate() {
		end();
	}

	// true for the one caller that ends it
	private synchronized boolean end() {
		if (done)
			return false;
		done = true;
		provider.removeSelectiveListener(id, this);
		notifyAll();
		return true;
	}

	public void run() {
		long deadline = System.currentTimeMillis() + TIMEOUT, interval = 500;
		synchronized (this) {
			while (!done && !proceeding) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				try {
					wait(Math.min(interval, left));
				} catch (InterruptedException e) {
					return;
				}
				if (!done && !proceeding && System.currentTimeMillis() < deadline) {
					provider.sendMessage(request);
					interval = Math.min(interval * 2, 4000);
				}
			}
		}
		if (!proceeding && end())
			listener.onTransTimeout(this);
	}

	public void onReceivedMessage(SipProvider sip_provider, Message resp) {
		int code = resp.getStatusCode();
		if (code < 200) {
			synchronized (this) {
				if (done)
					return;
				if (request.getMethod().equals("INVITE")) {
					proceeding = true;
					notifyAll();
				}
			}
			listener.onTransProvisionalResponse(this, resp);
		} else if (end()) {
			if (code < 300)
				listener.onTransSuccessResponse(this, resp);
			else
				listener.onTransFailureResponse(this, resp);
		}
	}
}

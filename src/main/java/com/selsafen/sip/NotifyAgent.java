/*
 * Implements all four TransactionClientListener callbacks with empty bodies, so provisional,
 * success and failure responses and timeouts are all dropped; a TransactionClient given this
 * listener sends its request with nothing observing the outcome.
 */
package com.selsafen.sip;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Transaction listener that ignores all responses.
 */
public class NotifyAgent implements TransactionClientListener {
	public NotifyAgent() {

	}

	@Override
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {

	}

	@Override
	public void onTransSuccessResponse(TransactionClient tc, Message resp) {

	}

	@Override
	public void onTransFailureResponse(TransactionClient tc, Message resp) {

	}

	@Override
	public void onTransTimeout(TransactionClient tc) {

	}

}

package com.selsafen.sip.net;

/**
 * Subscription agent; SipEngine only holds one.
 */
public class SubescribeAgent {
}

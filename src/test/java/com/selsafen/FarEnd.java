package com.selsafen;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.net.RtpPacket;
import com.selsafen.sip.net.RtpSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.*;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * The other side: a SIP user agent of the stand-in SIP classes, registered at the provider (opcode 5544). It rings on
 * each INVITE and answers MESSAGE, SUBSCRIBE and NOTIFY with 200 OK; in a call it sends a PCMU tone (peak 12000) where
 * the peer's RTP comes from (else to its SDP). It records the requests, call events and RTP packets it receives.
 */
public class FarEnd extends CallListenerAdapter implements CallWatcherListener, RegistrationClientListener, TransactionClientListener {

	/**
	 * All SIP traffic uses this address, both as the outbound proxy and as the registrar.
	 */
	static final SipURL PROVIDER = new SipURL("127.0.0.1", 5060);

	public final String user;
	public final SipProvider sip;
	/**
	 * The wrapper in the provider subclass fills this list, so it holds only requests that reached
	 * a selective listener. Copy-on-write lets tests read it while the SIP thread appends.
	 */
	public final List<Message> requests = new CopyOnWriteArrayList<Message>();
	/** "incoming", "ringing", "accepted", "bye", "refused <reason>" */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Each entry is a trimmed copy of one whole datagram, RTP header included, kept in arrival
	 * order.
	 */
	public final List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();
	public volatile boolean registered;
	public volatile ExtendedCall call;
	/**
	 * Holds final status codes from onTransSuccessResponse and onTransFailureResponse, or 0 from
	 * onTransTimeout; send(Message) takes one per request.
	 */
	private final BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
	private final RegistrationClient registration;
	private final DatagramSocket rtp = new DatagramSocket(0);
	/**
	 * This is where send() aims RTP. media() sets it from the remote SDP until the first packet
	 * arrives; after that, each packet's source sets it.
	 */
	volatile InetSocketAddress peer;
	/**
	 * sending gates the tone. latched, once receive() sets it, stops media() from overwriting peer
	 * with the SDP address.
	 */
	private volatile boolean sending, latched;
	/**
	 * Cursor into requests for next(); it only moves forward, past matching and non-matching
	 * requests alike.
	 */
	private int taken;

	public FarEnd(String user) throws Exception {
		this.user = user;
		// Maps each listener to its one wrapper, so adding the same listener again or removing it
		// later reaches the wrapped object the provider actually holds.
		Map<SipProviderListener, SipProviderListener> wrapped = new ConcurrentHashMap<SipProviderListener, SipProviderListener>();
		// Port 0 lets the system pick a free SIP port.
		sip = new SipProvider("127.0.0.1", 0) {
			// each request is recorded first
			public void addSelectiveListener(MethodId id, SipProviderListener listener) {
				// computeIfAbsent reuses an existing wrapper, so a listener added for several
				// methods is wrapped only once.
				super.addSelectiveListener(id, wrapped.computeIfAbsent(listener, l -> (provider, m) -> {
					if (m.isRequest())
						requests.add(m);
					l.onReceivedMessage(provider, m);
				}));
			}

			public void removeSelectiveListener(MethodId id, SipProviderListener listener) {
				// A listener never wrapped has no entry in the map and is removed as given.
				super.removeSelectiveListener(id, wrapped.getOrDefault(listener, listener));
			}
		};
		sip.setOutboundProxy(PROVIDER);
		new CallWatcher(sip, this);
		// Answers 200 OK with no body. Because sip.addSelectiveListener is the override above,
		// these requests are recorded before the answer goes out.
		SipProviderListener ok = (provider, m) -> provider.sendMessage(MessageFactory.createResponse(m, 200, "OK", null));
		for (String method : new String[] { "MESSAGE", "SUBSCRIBE", "NOTIFY" })
			sip.addSelectiveListener(new MethodId(method), ok);
		// Both loops start before registering and run until rtp closes; as daemon threads they
		// never keep the JVM alive.
		daemon(this::receive);
		daemon(this::send);
		registration = new RegistrationClient(sip, PROVIDER, address(user), address(user), user, "127.0.0.1", "pass" + user, this);
		registration.setOpcode("5544");
		// The outcome arrives at onRegistrationSuccess or onRegistrationFailure, which set
		// registered; tests poll that flag.
		registration.loopRegister(3600, 3600);
	}

	/** Calls that user through the provider. */
	public void call(String callee) {
		NameAddress to = address(callee);
		// The offer carries this side's SDP, so the callee learns the port of rtp.
		Message invite = MessageFactory.createInviteRequest(sip, to.getAddress(), to, address(user), null, sdp());
		invite.addHeader(new Header("opcode", "5544"), false);
		// This object is the call listener, so ringing, accepted and refused responses land in
		// events. The new call replaces any earlier one in call.
		call = new ExtendedCall(sip, address(user), user, "127.0.0.1", "pass" + user, this);
		call.call(invite);
	}

	/** 200 OK with PCMU and telephone-event, and the tone. */
	public void answer() {
		call.accept(sdp());
		// If RTP from the caller has already arrived, media() keeps the latched source and only
		// switches the tone on.
		media(call.getRemoteSessionDescriptor());
	}

	/** 603 Decline. */
	public void refuse() {
		call.refuse();
	}

	/** BYE in a call, CANCEL while calling. */
	public void hangup() {
		// The tone stops before the BYE or CANCEL goes out, so no packets follow it.
		sending = false;
		call.hangup();
	}

	/** The first request of that method, or null. */
	public Message request(String method) {
		// Scans from the start every time and ignores the cursor used by next().
		for (Message m : requests)
			if (m.getMethod().equals(method))
				return m;
		return null;
	}

	/** The next request of that method after the last one taken; waits up to 5 s. */
	public Message next(String method) throws InterruptedException {
		// Polls every 20 ms. Non-matching requests are passed over for good, so a later next() for
		// another method will not see them. Example: with REGISTER then NOTIFY stored and taken at
		// 0, next("NOTIFY") returns the NOTIFY and leaves taken at 2.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
			while (taken < requests.size())
				if (requests.get(taken++).getMethod().equals(method))
					return requests.get(taken - 1);
		throw new AssertionError("no " + method);
	}

	/** A request of this user to that one, outside a dialog. */
	public Message newRequest(String method, String to, String body) {
		return MessageFactory.createRequest(sip, method, address(to), address(user), body);
	}

	public Message newNotify(String to, String event) {
		Message notify = newRequest("NOTIFY", to, null);
		notify.addHeader(new Header("Event", event), false);
		return notify;
	}

	/** Sends the request through the provider; its final answer's code, 0 on a timeout. */
	public int send(Message request) {
		// This listener ignores provisional responses, so only a final code or a timeout's 0 is
		// queued for the poll below.
		new TransactionClient(sip, request, this).request();
		try {
			Integer code = answers.poll(5, TimeUnit.SECONDS);
			return code == null ? 0 : code;
		} catch (InterruptedException e) {
			return 0;
		}
	}

	static NameAddress address(String user) {
		return new NameAddress("sip:" + user + "@127.0.0.1");
	}

	/** The samples of the PCMU packets. */
	public short[] heard() {
		short[] samples = new short[0], frame = new short[2048];
		for (byte[] p : packets) {
			// Only datagrams whose second byte is 0 (payload type 0 with the marker clear) are
			// decoded; the others add no samples. The sample count is the length after the 12-byte
			// header, so a 172-byte packet yields 160 samples.
			int n = p[1] == 0 ? Codecs.get(0).decode(p, frame, p.length - 12) : 0, length = samples.length;
			// The result grows by one copy per packet, keeping samples in arrival order.
			samples = Arrays.copyOf(samples, length + n);
			System.arraycopy(frame, 0, samples, length, n);
		}
		return samples;
	}

	public void close() {
		// Closing rtp last ends the receive and send loops, which both test isClosed.
		sending = false;
		registration.halt();
		sip.halt();
		rtp.close();
	}

	String sdp() {
		// Offers payloads 0 and 101 on the port of rtp, the same socket both loops use.
		return "v=0\r\no=" + user + " 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
				+ " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	void media(String sdp) {
		SessionDescriptor session = new SessionDescriptor(sdp);
		if (!latched)
			peer = new InetSocketAddress(session.getConnection().split(" ")[2], session.getMediaDescriptor("audio").getMedia().getPort());
		sending = true;
	}

	private void receive() {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		while (!rtp.isClosed()) {
			try {
				rtp.receive(p);
				// The receive buffer is reused, so each datagram is copied at its own length
				// before it is stored.
				packets.add(Arrays.copyOf(p.getData(), p.getLength()));
				// The tone goes back to wherever the peer's packets come from, which can differ
				// from the address in its SDP.
				peer = (InetSocketAddress) p.getSocketAddress();
				latched = true;
			} catch (Exception e) {
			}
		}
	}

	private void send() {
		byte[] buffer = new byte[172];
		short[] tone = new short[160];
		RtpPacket packet = new RtpPacket(buffer, 0);
		packet.setPayloadLength(160);
		// seq advances on every 20 ms tick, including ticks that send nothing, so sequence number,
		// timestamp and tone phase keep moving while idle.
		for (int seq = 0; !rtp.isClosed(); seq++) {
			try {
				Thread.sleep(20);
				if (!sending || peer == null)
					continue;
				for (int i = 0; i < 160; i++)
					tone[i] = (short) (12000 * Math.sin((seq * 160 + i) * 2 * Math.PI * 1000 / 8000));
				// The codec writes 160 PCMU bytes after the 12-byte header of buffer. packet wraps
				// the same array, so no copy is needed, and 12 + 160 gives the 172 bytes.
				Codecs.get(0).encode(tone, 0, buffer, 160);
				packet.setSequenceNumber(seq);
				packet.setTimestamp(seq * 160L);
				// peer is read again for every packet, so a new latch takes effect on the next
				// send.
				new RtpSocket(rtp, peer.getAddress(), peer.getPort()).send(packet);
			} catch (Exception e) {
			}
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	public void onNewIncomingCall(CallWatcher w, ExtendedCall call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
		// Keeps the incoming call so that answer(), refuse() and hangup() act on it.
		this.call = call;
		events.add("incoming");
		// Leaves the call ringing until a test calls answer() or refuse().
		call.ring();
	}

	public void onCallRinging(Call call, Message resp) {
		events.add("ringing");
	}

	public void onCallAccepted(Call call, String sdp, Message resp) {
		events.add("accepted");
		// As the caller, the callee's answer SDP aims the tone, unless RTP from the callee has
		// already latched peer.
		media(sdp);
	}

	public void onCallBye(Call call, Message bye) {
		sending = false;
		events.add("bye");
	}

	public void onCallRefused(Call call, String reason, Message resp) {
		events.add("refused " + reason);
	}

	public void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result) {
		registered = true;
	}

	public void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result) {
		registered = false;
	}

	/**
	 * A provisional response carries no final code, so nothing goes into answers.
	 */
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		answers.add(resp.getStatusCode());
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		answers.add(resp.getStatusCode());
	}

	public void onTransTimeout(TransactionClient tc) {
		// 0 marks a transaction that never got a final response.
		answers.add(0);
	}
}

// Stands in for the operator's SIP and web server: its SIP part (settings of an opcode, registrar, proxy
// between the registered users).
package provider;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

class SipServer implements Runnable {

	static final String SELF = ProviderServer.HOST + ":" + ProviderServer.SIP_PORT;

	DatagramSocket socket;
	Map<String, SipURL> bindings = new HashMap<String, SipURL>();
	Random random = new Random();

	SipServer(DatagramSocket socket) {
		this.socket = socket;
	}

	public void run() {
		byte[] buffer = new byte[65535];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(new Message(new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void handle(Message message) throws IOException {
		if (!message.isRequest()) {
			// an answer to a forwarded request: our Via off, on to the next one
			Header via = message.getHeader("Via");
			if (via == null || !via.getValue().contains(SELF))
				return;
			message.removeHeader("Via");
			via = message.getHeader("Via");
			if (via != null)
				send(message, via(via.getValue()));
			return;
		}
		String method = message.getMethod();
		String user = message.getRequestURI().getUserName();
		if (method.equals("REGISTER")) {
			register(message);
		} else if (method.equals("MESSAGE") && ProviderServer.headers.containsKey(user)) {
			Message response = MessageFactory.createResponse(message, 200, "OK", null);
			response.addHeader(new Header("out", SELF), false);
			response.addHeader(new Header("si", SELF), false);
			response.addHeader(new Header("bal", "http://" + ProviderServer.HOST + ":" + ProviderServer.HTTP_PORT + "/ophelper/Balance?"), false);
			response.addHeader(new Header("hd", ProviderServer.headers.get(user)), false);
			response.addHeader(new Header("ft", ProviderServer.footers.get(user)), false);
			send(response, via(message.getHeader("Via").getValue()));
		} else if (method.equals("INVITE") || method.equals("MESSAGE") || method.equals("SUBSCRIBE") || method.equals("NOTIFY")) {
			ProviderServer.Account caller = ProviderServer.account(opcode(message),
					message.getFromHeader().getNameAddress().getAddress().getUserName());
			if (method.equals("INVITE") && caller != null && caller.refusal != null)
				reply(message, 403, caller.refusal);
			else
				forward(message, bindings.get(user));
		} else {
			// in-dialog: to the request-URI, or to the binding when the URI names this server
			SipURL uri = message.getRequestURI();
			forward(message, (uri.getHost() + ":" + uri.getPort()).equals(SELF) ? bindings.get(user) : uri);
		}
	}

	void register(Message message) throws IOException {
		String user = message.getToHeader().getNameAddress().getAddress().getUserName();
		ProviderServer.Account account = ProviderServer.account(opcode(message), user);
		Header authorization = message.getHeader("Authorization");
		if (account == null) {
			reply(message, 404, "Not Found");
		} else if (authorization == null) {
			Message response = MessageFactory.createResponse(message, 401, "Unauthorized", null);
			response.addHeader(new Header("WWW-Authenticate", "Digest realm=\"" + message.getRequestURI().getHost()
					+ "\", nonce=\"" + Long.toHexString(random.nextLong()) + "\""), false);
			send(response, via(message.getHeader("Via").getValue()));
		} else {
			String credentials = authorization.getValue();
			String secret = md5(user + ":" + param(credentials, "realm") + ":" + account.password);
			// The nonce is taken as the Authorization sends it, not checked against the one issued
			// in the 401, whereas an RFC 2617 server checks it.
			String expected = md5(secret + ":" + param(credentials, "nonce") + ":" + md5("REGISTER:" + param(credentials, "uri")));
			if (!expected.equals(param(credentials, "response"))) {
				reply(message, 403, "Forbidden");
			} else if (account.registration != null) {
				int space = account.registration.indexOf(' ');
				reply(message, Integer.parseInt(account.registration.substring(0, space)), account.registration.substring(space + 1));
			} else {
				Header contact = message.getHeader("Contact");
				String expires = contact == null ? null : param(contact.getValue(), "expires");
				if (expires == null)
					expires = message.getHeader("Expires") == null ? "3600" : message.getHeader("Expires").getValue().trim();
				NameAddress address = null;
				if (expires.equals("0")) {
					bindings.remove(user);
				} else if (contact != null) {
					address = new NameAddress(contact.getValue());
					bindings.put(user, address.getAddress());
				}
				Message response = MessageFactory.createResponse(message, 200, "OK", address);
				response.addHeader(new Header("Expires", expires), false);
				send(response, via(message.getHeader("Via").getValue()));
			}
		}
	}

	/** Sends the request on to the target with this server's Via on top; 404 when there is no target. */
	void forward(Message request, SipURL target) throws IOException {
		if (target == null) {
			if (!request.getMethod().equals("ACK"))
				reply(request, 404, "Not Found");
			return;
		}
		String branch = param(request.getHeader("Via").getValue(), "branch");
		// Max-Forwards is passed on unchanged, whereas an RFC 3261 proxy lowers it by one.
		request.addHeader(new Header("Via", "SIP/2.0/UDP " + SELF + ";branch=" + (branch == null ? "z9hG4bK" : branch) + "p"), true);
		send(request, target);
	}

	void reply(Message request, int code, String reason) throws IOException {
		send(MessageFactory.createResponse(request, code, reason, null), via(request.getHeader("Via").getValue()));
	}

	void send(Message message, SipURL to) throws IOException {
		// only numeric addresses of this machine: nothing leaves it and no name is looked up
		if (!to.getHost().matches("[0-9.]+"))
			return;
		InetAddress address = InetAddress.getByName(to.getHost());
		if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null)
			return;
		byte[] data = message.toString().getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, address, to.getPort()));
	}

	static String opcode(Message message) {
		Header opcode = message.getHeader("opcode");
		return opcode == null ? null : opcode.getValue().trim();
	}

	/** Where a Via sends its answers: its host:port, or its received and rport. */
	static SipURL via(String value) {
		String hostPort = value.split(";")[0].trim();
		hostPort = hostPort.substring(hostPort.lastIndexOf(' ') + 1);
		int colon = hostPort.indexOf(':');
		String host = colon == -1 ? hostPort : hostPort.substring(0, colon);
		String port = colon == -1 ? "5060" : hostPort.substring(colon + 1);
		String received = param(value, "received"), rport = param(value, "rport");
		if (received != null)
			host = received;
		if (rport != null && !rport.isEmpty())
			port = rport;
		return new SipURL(host, Integer.parseInt(port));
	}

	/** The value of name=value or name="value" in a header value, or null. */
	static String param(String text, String name) {
		Matcher matcher = Pattern.compile("(?:^|[\\s,;])" + name + "=\"?([^\";,]*)").matcher(text);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

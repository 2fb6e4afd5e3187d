// Stands in for the operator's SIP and web server: SIP on UDP 127.0.0.1:5060 and HTTP on 127.0.0.1:8080,
// with the accounts of /accounts.txt.
package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderServer {

	static final String HOST = "127.0.0.1";
	static final int SIP_PORT = 5060;
	static final int HTTP_PORT = 8080;

	static final List<Account> accounts = new ArrayList<Account>();
	static final Map<String, String> headers = new HashMap<String, String>();
	static final Map<String, String> footers = new HashMap<String, String>();
	private static boolean started = false;

	static class Account {
		String opcode, user, password, registration, refusal;
		BigDecimal balance;
	}

	/** Loads the accounts and starts the SIP and HTTP servers in daemon threads, once. */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			load();
			final HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
			http.createContext("/", new WebServer());
			daemon(new SipServer(new DatagramSocket(new InetSocketAddress(HOST, SIP_PORT))));
			// the dispatcher thread takes the daemon state of the thread that starts it
			daemon(new Runnable() {
				public void run() {
					http.start();
				}
			});
		} catch (BindException e) {
			// the ports are held by a copy from another class loader of this JVM, which serves them
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void load() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ProviderServer.class.getResourceAsStream("/accounts.txt"), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("header")) {
				headers.put(fields[1], fields[2]);
			} else if (fields[0].equals("footer")) {
				footers.put(fields[1], fields[2]);
			} else if (fields[0].equals("account")) {
				Account account = new Account();
				account.opcode = fields[1];
				account.user = fields[2];
				account.password = fields[3];
				account.balance = new BigDecimal(fields[4]);
				account.registration = fields[5].isEmpty() ? null : fields[5];
				account.refusal = fields[6].isEmpty() ? null : fields[6];
				accounts.add(account);
			}
		}
		reader.close();
	}

	/** The account of a user, in the given opcode when it is not null. */
	static Account account(String opcode, String user) {
		for (Account account : accounts) {
			if (account.user.equals(user) && (opcode == null || account.opcode.equals(opcode)))
				return account;
		}
		return null;
	}
}

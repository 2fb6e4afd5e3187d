// Stands in for the operator's SIP and web server: its web part (footer, balance, transfer).
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class WebServer implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		int code = 404;
		String answer = null;
		try {
			Map<String, String> form = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), form);
			parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), form);
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/ophelper/FooterDetails")) {
				answer = ProviderServer.footers.get(form.get("o"));
				code = answer == null ? 404 : 200;
			} else if (path.equals("/ophelper/Balance")) {
				// key: base64 of {code:<opcode>,pin:'<user>',password:'<password>'}
				String key = decode(form.get("key"));
				ProviderServer.Account account = ProviderServer.account(field(key, "code"), field(key, "pin"));
				code = 403;
				if (account != null && account.password.equals(field(key, "password"))) {
					code = 200;
					answer = Base64.getEncoder().encodeToString(account.balance.toPlainString().getBytes("UTF-8"));
				}
			} else if (path.equals("/transferamount")) {
				answer = transfer(new JSONObject(decode(form.get("key"))));
				code = 200;
			}
		} catch (Exception e) {
			code = 400;
		}
		byte[] data = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	static synchronized String transfer(JSONObject request) throws JSONException {
		String from = request.optString("subscriberId"), to = request.optString("to");
		ProviderServer.Account source = ProviderServer.account(null, from);
		ProviderServer.Account target = ProviderServer.account(null, to);
		BigDecimal amount;
		try {
			amount = new BigDecimal(request.optString("amount").trim());
		} catch (NumberFormatException e) {
			amount = BigDecimal.ZERO;
		}
		int code = 400;
		String message;
		if (source == null || !source.password.equals(request.optString("subscriberPwd"))) {
			code = 401;
			message = "Wrong Subscriber Id or Password";
		} else if (amount.signum() <= 0) {
			message = "Negative / 0 Value is  not allowed";
		} else if (to.equals(from)) {
			message = "You are trying to transfer the amount  yourself";
		} else if (target == null) {
			message = "Account Doesn't has MasterPin";
		} else if (source.balance.compareTo(amount) < 0) {
			message = "Insufficient Balance In Master Pin";
		} else {
			source.balance = source.balance.subtract(amount);
			target.balance = target.balance.add(amount);
			code = 200;
			message = "Amount " + amount.toPlainString() + " transferred to " + to;
		}
		return new JSONObject().put("code", code).put("message", message).toString();
	}

	static void parse(String text, Map<String, String> form) throws IOException {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals != -1)
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	static String decode(String base64) throws IOException {
		return new String(Base64.getMimeDecoder().decode(base64), "UTF-8");
	}

	/** The value of name:value or name:'value' in the balance key. */
	static String field(String text, String name) {
		Matcher matcher = Pattern.compile(name + "\\s*:\\s*'?([^',}]*)").matcher(text);
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}

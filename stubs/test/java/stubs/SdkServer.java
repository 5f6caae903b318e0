// Stand-in for the payment SDK's server (http://api.paysdk.example/index.php?r=...), on 127.0.0.1 at the
// JVM's http.proxyPort: http.proxyHost/http.proxyPort send the SDK's URLs here. It answers the routes the
// SDK calls with values made from the request, prints each request and keeps it in requests. A test's
// own call to next() gives the body of the following answer instead.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SdkServer {
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private static final Map<String, String> users = new HashMap<>();
	private static final Set<String> tokens = new HashSet<>();
	private static volatile String next;
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
			server.createContext("/", SdkServer::handle);
			server.start();
		}
	}

	/** For tests only: the body of the next answer. */
	public static void next(String body) {
		next = body;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String route = form.remove("r");
		String request = route + " " + form;
		System.out.println("server gets: " + request);
		requests.add(request);
		String answer = next != null ? next : answer(route, form);
		next = null;
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static synchronized String answer(String route, Map<String, String> form) {
		switch (route) {
			case "user/rand":
				String name = "user" + (users.size() + 1);
				users.put(name, String.valueOf(100000 + users.size()));
				return ok("\"username\":\"" + name + "\",\"password\":" + users.get(name));
			case "auth/authorize":
				String user = form.get("username"), known = users.get(user);
				if (known == null && "true".equals(form.get("auto_register"))) {
					users.put(user, known = form.get("password"));
				}
				if (!form.get("password").equals(known)) {
					return "{\"code\":\"0\",\"result\":{\"error\":\"wrong username or password\"}}";
				}
				String token = "token" + tokens.size() + "-" + user;
				tokens.add(token);
				return ok("\"access_token\":\"" + token + "\",\"gameuserid\":\"game-" + user + "\",\"user_id\":\"" + user.hashCode() + "\"");
			case "auth/check":
				String checked = form.get("access_token");
				return tokens.contains(checked) ? ok("\"access_token\":\"" + checked + "\"") : "{\"code\":\"0\",\"result\":{}}";
			case "order/batchadd":
				return ok("\"count\":" + form.get("logs").split("\n").length);
			default:
				return "{\"code\":\"0\",\"result\":{\"error\":\"no route " + route + "\"}}";
		}
	}

	private static String ok(String result) {
		return "{\"code\":\"1\",\"result\":{" + result + "}}";
	}
}

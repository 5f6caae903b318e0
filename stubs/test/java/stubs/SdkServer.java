// Stand-in for the payment SDK's server (https://api.paysdk.example/index.php?r=...), on 127.0.0.1: the
// JVM's https.proxyHost/https.proxyPort send the SDK's URLs to its tunnel, which passes them on to its
// HTTPS server, keyed and trusted through javax.net.ssl.trustStore (made by the build). It answers the
// routes the SDK calls with values made from the request, prints each request and keeps it in requests.
// A test's own call to next() gives the body of the following answer instead.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private static final Map<String, String> users = new HashMap<>();
	private static final Set<String> tokens = new HashSet<>();
	private static volatile String next;
	private static HttpServer server;

	public static synchronized void start() throws Exception {
		if (server == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", SdkServer::handle);
			https.start();
			server = https;
			ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"));
			daemon(() -> {
				while (true) {
					tunnel(proxy.accept(), https.getAddress().getPort());
				}
			});
		}
	}

	/** Answers the client's CONNECT, then passes the bytes both ways between it and the HTTPS server. */
	private static void tunnel(Socket client, int port) throws IOException {
		InputStream in = client.getInputStream();
		// Reads and drops the CONNECT request up to its blank line (four CR or LF bytes in a row),
		// so the host and port the client asked for go unused: unlike a standard HTTPS proxy,
		// which connects to the requested target, every tunnel here leads to the local HTTPS
		// server.
		for (int endOfLines = 0, b; endOfLines < 4 && (b = in.read()) >= 0; ) {
			endOfLines = b == '\r' || b == '\n' ? endOfLines + 1 : 0;
		}
		// The 200 reply goes out without checking that the request was a CONNECT at all.
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		Socket https = new Socket("127.0.0.1", port);
		daemon(() -> pipe(client, https));
		daemon(() -> pipe(https, client));
	}

	private static void pipe(Socket from, Socket to) throws IOException {
		from.getInputStream().transferTo(to.getOutputStream());
		to.shutdownOutput();
	}

	private interface Work {
		void run() throws IOException;
	}

	private static void daemon(Work work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (IOException e) {
				// the connection is gone
			}
		});
		thread.setDaemon(true);
		thread.start();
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

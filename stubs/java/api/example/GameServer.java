/*
 * Stand-in for the game's server, which is not part of this app. It listens on 127.0.0.1:80,
 * where the hosts setting (stubs/hosts, jdk.net.hosts.file) points http://api.example/, and
 * answers what the app asks: the version line, the text, the game page, dev payloads, purchase
 * checks, GCM registration ids and the Noah log.
 */
package api.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements HttpHandler {
	public static final String URL = "http://api.example/";

	/** The version line: "1,HOSHIKARE_ver01" is current, "2,..." is maintenance. */
	public volatile String version = "1,HOSHIKARE_ver01";
	/** The text that the title screen downloads. */
	public volatile String text = "ほしかれ\nテキストデータ\n";
	/** Dev payloads issued and not yet granted, registration ids and Noah log categories received. */
	public final Set<String> payloads = Collections.synchronizedSet(new HashSet<String>());
	public final List<String> regIds = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> noahLog = Collections.synchronizedList(new ArrayList<String>());

	private HttpServer _server;

	public void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		_server.createContext("/", this);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody()));
		byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String path, Map<String, String> form) {
		switch (path) {
		case "/ver.php":
			return version;
		case "/text.php":
			return text;
		case "/index.php":
			return "<html><body>game</body></html>";
		case "/iab/create_payload.php": {
			String payload = UUID.randomUUID().toString();
			payloads.add(payload);
			return "OK|" + payload;
		}
		case "/iab/delete_payload.php":
			payloads.remove(form.get("dev_payload"));
			return "OK";
		case "/iab/conf_inapp.php":
		case "/iab/conf_subs.php": {
			// A purchase is granted once, when its payload is one this server issued.
			String purchase = form.get("purchase");
			String payload = field(purchase, "developerPayload");
			boolean granted = payload != null && payloads.remove(payload);
			return (granted ? "YES|" : "NO|") + URL + "index.php?item=" + field(purchase, "productId");
		}
		case "/gcm_regist.php": {
			String regId = form.get("reg_id");
			if (regId == null || regId.isEmpty()) {
				return "NG";
			}
			regIds.add(regId);
			return "OK";
		}
		case "/noah_pass_log.php":
			noahLog.add(form.get("category"));
			return "OK";
		default:
			return null;
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			buf.write(b, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}

package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.ini4j.Ini;
import org.ini4j.Profile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud crash server (Parse-style cloud functions) on this machine. It takes
 * POST <server>functions/<name> with the X-Parse-Application-Id and X-Parse-REST-API-Key headers
 * of the [Crash] settings, keeps and prints each JSON body by function name, and answers
 * {"result":{"function":name,"count":n}}; a wrong id or key gets 401.
 */
public class CloudCrashServer {

	private static CloudCrashServer sRunning = null;

	private final String appId;
	private final String restKey;
	private final Map<String, List<String>> bodies = new HashMap<String, List<String>>();

	private CloudCrashServer(String appId, String restKey) {
		this.appId = appId;
		this.restKey = restKey;
	}

	/**
	 * Starts the server once per process on the address of the [Crash] settings in the given
	 * app_public.icf, and returns it.
	 */
	public static synchronized CloudCrashServer startOnce(File settings) throws IOException {
		if (sRunning == null) {
			Profile.Section crash = null;
			Ini ini = new Ini(settings);
			for (String name : ini.keySet()) {
				if (name.equalsIgnoreCase("Crash")) {
					crash = ini.get(name);
				}
			}
			URI server = URI.create(setting(crash, "server"));
			CloudCrashServer crashServer = new CloudCrashServer(setting(crash, "app"), setting(crash, "key"));
			HttpServer http = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
			http.createContext(server.getPath() + "functions/", crashServer::handle);
			http.start();
			System.out.println("[crash server] listening on " + server);
			sRunning = crashServer;
		}
		return sRunning;
	}

	private static String setting(Profile.Section section, String name) {
		return section.get(name).replace("\"", "");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = "{\"error\":\"POST only\"}";
		} else if (!appId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))
				|| !restKey.equals(exchange.getRequestHeaders().getFirst("X-Parse-REST-API-Key"))) {
			status = 401;
			answer = "{\"error\":\"unauthorized\"}";
		} else {
			// Unlike a Parse server, no cloud code runs here: the body is only stored, and the
			// result is the call count, not a function's return value.
			int count;
			synchronized (this) {
				List<String> list = bodies.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					bodies.put(name, list);
				}
				list.add(body);
				count = list.size();
				notifyAll();
			}
			System.out.println("[crash server] " + name + " #" + count + ": " + body);
			status = 200;
			answer = "{\"result\":{\"function\":\"" + name + "\",\"count\":" + count + "}}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The body number index (from 0) that function name received, waiting up to timeoutMillis for
	 * it; null if it did not come.
	 */
	public synchronized String awaitBody(String name, int index, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (count(name) <= index && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return count(name) > index ? bodies.get(name).get(index) : null;
	}

	public synchronized int count(String name) {
		List<String> list = bodies.get(name);
		return list == null ? 0 : list.size();
	}
}

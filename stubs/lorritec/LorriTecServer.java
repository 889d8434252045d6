/*
 * Stand-in for the LorriTec API server, used by the app's tests and for runs on this machine.
 * It is NOT the real LorriTec server: it only mimics the endpoints the app uses, keeps all
 * state in memory and serves a small made-up catalogue.
 *
 * Run stand-alone from the project root (single-file source launch):
 *     java stubs/lorritec/LorriTecServer.java 8080
 * It reads stubs/lorritec/catalogue.json (one publication object per line) and
 * stubs/lorritec/users.txt ("<usertoken> <user>" lines, # comments) relative to the working directory.
 * Tests start it in-process with new LorriTecServer(0) and use baseUrl() / stop().
 */
package lorritec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LorriTecServer {
	/** HMAC key the stand-in uses to verify register-certified logins. */
	public static final String KEY = "lorritec-stand-in-key";

	private static final Pattern CODE = Pattern.compile("\"publication_code\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern VERSION = Pattern.compile("\"server_version\"\\s*:\\s*(\\d+)");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final Map<String, String> entries = new LinkedHashMap<>(); // code -> catalogue entry JSON
	private final Map<String, String> versions = new HashMap<>(); // code -> server_version
	private final Map<String, String> userTokens = new HashMap<>(); // usertoken -> user
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session token -> user
	private final Map<String, String> downloads = new ConcurrentHashMap<>(); // one-time token -> code

	public LorriTecServer(int port) throws IOException {
		Path dir = Paths.get("stubs", "lorritec");
		for (String line : Files.readAllLines(dir.resolve("catalogue.json"), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.startsWith("{"))
				continue;
			if (line.endsWith(","))
				line = line.substring(0, line.length() - 1);
			Matcher c = CODE.matcher(line), v = VERSION.matcher(line);
			if (!c.find() || !v.find())
				throw new IOException("Bad catalogue line: " + line);
			entries.put(c.group(1), line);
			versions.put(c.group(1), v.group(1));
		}
		for (String line : Files.readAllLines(dir.resolve("users.txt"), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2 && !parts[0].startsWith("#"))
				userTokens.put(parts[0], parts[1].trim());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Lowercase hex HMAC-SHA256 of data (UTF-8) under KEY. */
	public static String mac(String data) {
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(hmac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String newToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if ("GET".equals(method) && path.matches("/download/[^/]+/?")) {
				String code = downloads.remove(path.split("/")[2]);
				if (code == null)
					send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/zip", zip(code));
				return;
			}
			if (!"POST".equals(method)) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String user = sessions.get(form.getOrDefault("token", ""));
			switch (path) {
				case "/register-certified/" -> {
					String data = form.getOrDefault("data", "");
					String given = form.getOrDefault("mac", "").toLowerCase();
					if (!data.isEmpty() && MessageDigest.isEqual(mac(data).getBytes(StandardCharsets.UTF_8),
							given.getBytes(StandardCharsets.UTF_8)))
						text(ex, login(data));
					else
						text(ex, "LOGIN_REJECTED\n{\"error_msg\": \"The login could not be verified\"}");
				}
				case "/register-with-usertoken/" -> {
					String known = userTokens.get(form.getOrDefault("usertoken", ""));
					text(ex, known != null ? login(known)
							: "LOGIN_REJECTED\n{\"error_msg\": \"Unknown or expired user token\"}");
				}
				case "/get-available-publications/" -> json(ex, user == null ? notLoggedIn()
						: "{\"success\": true, \"publications\": [" + String.join(",", entries.values()) + "]}");
				case "/get-badge-url/" -> json(ex, user == null ? notLoggedIn()
						: "{\"success\": true, \"url\": \"" + baseUrl() + "badges/"
								+ URLEncoder.encode(user, StandardCharsets.UTF_8).replace("+", "%20") + "/\"}");
				case "/get-download-url/" -> {
					String code = form.getOrDefault("publication_code", "");
					if (user == null)
						text(ex, "LOGIN_REQUIRED");
					else if (!entries.containsKey(code))
						text(ex, "UNKNOWN_PUBLICATION");
					else if (!versions.get(code).equals(form.getOrDefault("publication_version", "").trim()))
						text(ex, "VERSION_MISMATCH");
					else {
						String token = newToken();
						downloads.put(token, code);
						text(ex, "TOKEN:" + token);
					}
				}
				default -> send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private String login(String user) {
		String token = newToken();
		sessions.put(token, user);
		return "LOGIN_ACCEPTED:" + token;
	}

	private static String notLoggedIn() {
		return "{\"success\": false, \"error_message\": \"Not logged in or session expired\"}";
	}

	private byte[] zip(String code) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(code + ".json"));
			zip.write(entries.get(code).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8)); // exactly, no charset
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		LorriTecServer server = new LorriTecServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.baseUrl());
	}
}

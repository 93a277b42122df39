/*
 * Stand-in for the publishing platform, its entitlements (sign-in) service and its report-a-problem
 * address, which the kiosk talks to and which cannot be had here. A small local server on the JDK
 * alone, answering on this machine only:
 *
 *     java stubs/platform/PlatformServer.java <port> <content folder> [<folder for what it keeps>]
 *
 * It answers from the content folder: store.json (the store-level reply keys, the app key it
 * accepts and the sign-in accounts) and one folder per issue, named after its identifier, with
 * issue.json, cover.png and either publication/ or publication.pdf; its .html and .pdf files are
 * served as they are (a page, a PDF that a publication links to). Every accepted post is appended
 * to <keep folder>/<endpoint>.log (by default "kept" beside the content folder), and sign-in tokens
 * to tokens.properties there.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves every request on one loopback HTTP context, and handle routes each by path: sign-in paths
 * to entitlements, existing top-level .html and .pdf files straight from disk, and everything else
 * to platform's endpoint switch. main must set content and kept before the server starts, because
 * every handler resolves files against them. store.json and each issue.json are re-read on every
 * request, so edits show without a restart. tokens is the only state held in memory: sign-in
 * writes it, and the entitled lookup and the sign-in form read it. Most replies are one-key JSON
 * objects written by the small Json class.
 */
@SuppressWarnings("unchecked")
public class PlatformServer {
	private static Path content;
	/**
	 * A keep folder given as an argument stays as given (relative to the working directory); only
	 * the default is derived from content.
	 */
	private static Path kept;
	/**
	 * Maps each handed-out token to its username; no executor is set, so the JDK runs every
	 * exchange on the server's one dispatch thread.
	 */
	private static final Properties tokens = new Properties();

	/**
	 * Needs at least the port and content folder arguments; with fewer, args[1] or args[0] throws
	 * before the server starts.
	 */
	public static void main(String[] args) throws IOException {
		content = Paths.get(args[1]).toAbsolutePath();
		kept = args.length > 2 ? Paths.get(args[2]) : content.resolveSibling("kept");
		Files.createDirectories(kept);
		// Reloading earlier tokens keeps devices that signed in before a restart recognised.
		if (Files.exists(kept.resolve("tokens.properties"))) {
			try (Reader reader = Files.newBufferedReader(kept.resolve("tokens.properties"))) {
				tokens.load(reader);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		// The single "/" context receives every path, so all routing happens in handle.
		server.createContext("/", PlatformServer::handle);
		server.start();
		System.out.println("Platform stand-in on http://localhost:" + args[0] + "/ with " + content + ", keeping posts in " + kept);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields = new HashMap<>();
			// Query fields go in first and body fields after, so a body field overrides a query
			// field of the same name.
			addFields(fields, exchange.getRequestURI().getRawQuery());
			addFields(fields, body);
			// Read before routing, so a missing or malformed store.json turns every request, file
			// serving included, into a 500.
			Map<String, Object> store = (Map<String, Object>) new Json(Files.readString(content.resolve("store.json"))).value();
			if (path.startsWith("/entitlements")) {
				entitlements(exchange, path.replaceFirst("^/entitlements/?", ""), fields, store);
			} else if (path.matches("/[\\w-]+\\.(html|pdf)") && Files.exists(content.resolve(path.substring(1)))) {
				send(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8", Files.readAllBytes(content.resolve(path.substring(1))));
			} else {
				platform(exchange, path.substring(1), body, fields, store);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "error", "Stand-in failure: " + e);
		} finally {
			// Closing in finally releases the exchange on success, on a handled refusal and after
			// the 500 reply.
			exchange.close();
		}
	}

	/**
	 * Endpoints that send content return at once; the others only set error and share the
	 * refuse-or-log tail below.
	 */
	private static void platform(HttpExchange exchange, String endpoint, String body, Map<String, String> fields, Map<String, Object> store) throws IOException {
		String error;
		switch (endpoint) {
			case "content":
				// Refusals from content go out with status 200; the caller must read the "error"
				// key.
				error = check(fields, store, "uuid", "type");
				if (error != null) {
					reply(exchange, 200, "error", error);
					return;
				}
				List<Object> categories = (List<Object>) store.get("categories");
				String category = fields.getOrDefault("category", "");
				List<Object> entitled = entitled(store, fields.get("entitlement_token"));
				List<Object> issues = new ArrayList<>();
				for (Map<String, Object> issue : issues()) {
					// The filter applies only when the asked category is one of the store's; with
					// categories ["news","sport"], "sport" keeps issues listing "sport", while ""
					// or "x" keeps every issue.
					if (categories.contains(category) && !((List<Object>) issue.get("categories")).contains(category)) {
						continue;
					}
					if (entitled.contains(issue.get("identifier"))) {
						// Marks owned issues free only in this reply, since issues() re-reads the
						// files on each call.
						issue.put("is_free", true);
					}
					issues.add(issue);
				}
				Map<String, Object> inventory = new LinkedHashMap<>(store);
				// Drops the accepted key and the accounts with their passwords before the store
				// keys are echoed back.
				inventory.remove("app_key");
				inventory.remove("accounts");
				inventory.put("issues", issues);
				send(exchange, 200, "application/json", Json.write(inventory).getBytes(StandardCharsets.UTF_8));
				return;
			case "cover":
				Map<String, Object> covered = issue(fields.get("id"));
				error = check(fields, store, "id");
				// The key is checked first: a wrong key gives 403 even for a known id, and only a
				// valid key with an unknown id gives 404.
				if (error != null || covered == null) {
					reply(exchange, error != null ? 403 : 404, "error", error != null ? error : "Unknown issue id");
				} else {
					send(exchange, 200, "image/png", Files.readAllBytes(content.resolve(fields.get("id")).resolve("cover.png")));
				}
				return;
			case "purchase":
				Map<String, Object> bought = issue(fields.get("id"));
				error = check(fields, store, "uuid", "type", "id");
				if (error == null && bought == null) {
					error = "Unknown issue id";
				} else if (error == null && !Boolean.TRUE.equals(bought.get("is_free")) && !entitled(store, fields.get("entitlement_token")).contains(fields.get("id"))) {
					error = "Not paid: no receipt or entitlement_token grants this issue";
				}
				if (error != null) {
					reply(exchange, 403, "error", error);
					return;
				}
				Path folder = content.resolve(fields.get("id"));
				// A publication.pdf wins over a publication/ folder, which is zipped in memory on
				// each request.
				if (Files.exists(folder.resolve("publication.pdf"))) {
					send(exchange, 200, "application/pdf", Files.readAllBytes(folder.resolve("publication.pdf")));
				} else {
					send(exchange, 200, "application/zip", zip(folder.resolve("publication")));
				}
				return;
			case "log-purchase":
				// A null store skips the app key check, so log-purchase and report-a-problem need
				// only their own fields.
				error = check(fields, null, "download_id", "elapsed");
				break;
			case "registerDevice":
				error = check(fields, store, "token", "uuid", "type");
				break;
			case "subscribe":
				error = check(fields, store, "uuid", "type", "id", "receipt");
				// Built even when error is already set; a store without "durations" makes this
				// throw and gives 500.
				List<Object> durations = ((List<Map<String, Object>>) store.get("durations")).stream().map(d -> d.get("identifier")).collect(Collectors.toList());
				if (error == null && !durations.contains(fields.get("id"))) {
					reply(exchange, 400, "error", "Unknown subscription id");
					return;
				}
				break;
			case "analytics":
				error = check(fields, store, "body");
				break;
			case "report-a-problem":
				error = check(fields, null, "email", "report_text");
				// Needs one "@" with non-blank text, free of spaces, on both sides: "a@b" passes,
				// "a b@c" fails.
				if (error == null && !fields.get("email").matches("[^@\\s]+@[^@\\s]+")) {
					error = "Invalid email";
				}
				break;
			default:
				reply(exchange, 404, "error", "No such endpoint: " + endpoint);
				return;
		}
		if (error != null) {
			// subscribe's and analytics' callers tell a refusal only by its status
			reply(exchange, endpoint.equals("subscribe") || endpoint.equals("analytics") ? 403 : 200, "error", error);
			return;
		}
		// Only accepted posts reach the log, one line each: the raw, still-encoded body after the
		// Date text; query fields are not logged.
		Files.writeString(kept.resolve(endpoint + ".log"), new Date() + " " + body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		reply(exchange, 200, "status", "ok");
	}

	/**
	 * The sign-in service, in path style (/entitlements/<action>) or query style (do=<action>).
	 */
	private static void entitlements(HttpExchange exchange, String action, Map<String, String> fields, Map<String, Object> store) throws IOException {
		// A path action wins; with none, "do" picks it, so the form's GET to
		// "/entitlements/?do=signin" arrives as "signin".
		switch (action.isEmpty() ? fields.getOrDefault("do", "") : action) {
			case "signin_form":
				// With no token the lookup key is "", which normally finds no username, so the
				// form is shown.
				String username = tokens.getProperty(fields.getOrDefault("token", ""));
				page(exchange, username != null
						? "<p>Signed in as " + escape(username) + ".</p><p><a href=\"tp-entitlements-clear-token://self\">Sign out</a></p>"
						: "<form action=\"/entitlements/\"><input type=\"hidden\" name=\"do\" value=\"signin\">"
						+ "<p><input name=\"username\" placeholder=\"Username\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
						+ "<p><button type=\"submit\">Sign in</button></p></form>");
				return;
			case "signin":
				for (Map<String, Object> account : (List<Map<String, Object>>) store.get("accounts")) {
					// Exact match of both fields; a missing username or password compares to null
					// and never matches.
					if (account.get("username").equals(fields.get("username")) && account.get("password").equals(fields.get("password"))) {
						String token = UUID.randomUUID().toString();
						tokens.setProperty(token, fields.get("username"));
						// Rewrites the whole file on each sign-in, so every earlier token stays
						// valid.
						try (Writer writer = Files.newBufferedWriter(kept.resolve("tokens.properties"))) {
							tokens.store(writer, "Entitlement tokens handed out by the stand-in");
						}
						reply(exchange, 200, "token", token);
						return;
					}
				}
				reply(exchange, 401, "error", "Wrong username or password");
				return;
			case "signin_succeeded":
				page(exchange, "<p>You are signed in.</p>");
				return;
			case "signin_error":
				// The error text comes from the request, so it is escaped before going into the
				// page.
				page(exchange, "<p>" + escape(fields.getOrDefault("error", "")) + "</p><p><a href=\"tp-entitlements-signin://self\">Try again</a></p>");
				return;
			default:
				reply(exchange, 404, "error", "No such entitlements action: " + action);
		}
	}

	/**
	 * Returns the message for the first problem: a wrong app key (when the store is given), then a
	 * missing field; null when there is none. The words are those the app's tasks look for.
	 */
	private static String check(Map<String, String> fields, Map<String, Object> store, String... required) {
		// store.json must contain app_key, or this throws; a request without app_key compares
		// against null and is refused.
		if (store != null && !store.get("app_key").equals(fields.get("app_key"))) {
			return "Invalid application key (app_key)";
		}
		for (String field : required) {
			// A field counts as missing when absent or empty; the first missing one in argument
			// order is named.
			if (fields.getOrDefault(field, "").isEmpty()) {
				return "Missing " + field;
			}
		}
		return null;
	}

	private static List<Object> entitled(Map<String, Object> store, String token) {
		// An unknown or null token gives a null username, which no account matches, so the result
		// is empty.
		String username = token == null ? null : tokens.getProperty(token);
		for (Map<String, Object> account : (List<Map<String, Object>>) store.get("accounts")) {
			if (account.get("username").equals(username)) {
				// Returns the account's own list from the parsed store; callers only read it.
				return (List<Object>) account.get("issues");
			}
		}
		return new ArrayList<>();
	}

	/**
	 * The issues of the content folder, newest first.
	 */
	private static List<Map<String, Object>> issues() throws IOException {
		List<Map<String, Object>> issues = new ArrayList<>();
		try (Stream<Path> folders = Files.list(content)) {
			for (Path folder : (Iterable<Path>) folders::iterator) {
				// Files.list sees direct children only; anything without an issue.json, plain
				// files included, is skipped.
				if (Files.exists(folder.resolve("issue.json"))) {
					issues.add((Map<String, Object>) new Json(Files.readString(folder.resolve("issue.json"))).value());
				}
			}
		}
		// publish_date must be a JSON string of digits; a JSON number parses as Long and fails
		// this cast. "200" sorts before "100".
		issues.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("publish_date")), Long.parseLong((String) a.get("publish_date"))));
		return issues;
	}

	/**
	 * Each lookup re-reads every issue.json; a null identifier matches nothing and gives null.
	 */
	private static Map<String, Object> issue(String identifier) throws IOException {
		for (Map<String, Object> issue : issues()) {
			if (issue.get("identifier").equals(identifier)) {
				return issue;
			}
		}
		return null;
	}

	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
			// Sorting gives the zip a stable entry order; directories get no entries of their own.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				// Names are relative with forward slashes on every platform, so
				// folder/pages/1.html becomes "pages/1.html".
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void addFields(Map<String, String> fields, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			// Splits at the first "=": "a=b=c" gives a → "b=c", a bare "flag" gives "", and
			// URLDecoder turns "+" into a space.
			fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void page(HttpExchange exchange, String html) throws IOException {
		// Every sign-in page shares this frame: the title "Sign in" and a Close link after the
		// given body.
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
				+ html + "<p><a href=\"tp-close://self\">Close</a></p></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int code, String key, String value) throws IOException {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put(key, value);
		send(exchange, code, "application/json", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is sent up front; for an empty body, length 0 makes the JDK use chunked
		// encoding, ended when handle closes the exchange.
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static String escape(String text) {
		// "&" goes first so the entities added by the later replacements are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Just enough JSON for the content files and the replies: objects keep their order, whole
	 * numbers are Long, other numbers Double.
	 */
	private static class Json {
		private final String text;
		/**
		 * Cursor into text; each call of value() parses one value starting there and leaves i just
		 * after it.
		 */
		private int i;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			// Empty or cut-off input makes charAt throw, which handle turns into a 500.
			char c = text.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				// Loops until the matching closer; a missing comma is tolerated, so "[1 2]" gives
				// [1, 2].
				for (i++, skipSpace(); text.charAt(i) != (c == '{' ? '}' : ']'); skipSpace()) {
					if (c == '{') {
						String key = (String) value();
						skipSpace();
						// The colon is skipped without being checked.
						i++; // ':'
						map.put(key, value());
					} else {
						list.add(value());
					}
					skipSpace();
					if (text.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return c == '{' ? map : list;
			}
			if (c == '"') {
				StringBuilder string = new StringBuilder();
				for (i++; text.charAt(i) != '"'; i++) {
					char d = text.charAt(i);
					if (d == '\\') {
						d = text.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(d) >= 0) {
							d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
						}
					}
					string.append(d);
				}
				i++;
				return string.toString();
			}
			int start = i;
			// A bare word runs until a delimiter or the end of the text.
			while (i < text.length() && ",]} \t\r\n".indexOf(text.charAt(i)) < 0) {
				i++;
			}
			String word = text.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			// "42" or "-7" become Long, "1.5" or "1e3" Double; any other word, or a whole number
			// too big for a long, throws NumberFormatException.
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private void skipSpace() {
			while (Character.isWhitespace(text.charAt(i))) {
				i++;
			}
		}

		static String write(Object value) {
			if (value instanceof Map || value instanceof List) {
				boolean isMap = value instanceof Map;
				StringJoiner joiner = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
				for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
					// Keys go through write too; this program's maps have String keys, so they
					// come out quoted.
					joiner.add(isMap ? write(((Map.Entry<?, ?>) item).getKey()) + ":" + write(((Map.Entry<?, ?>) item).getValue()) : write(item));
				}
				return joiner.toString();
			}
			if (value instanceof String) {
				StringBuilder string = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray()) {
					string.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return string.append('"').toString();
			}
			// Long, Double and Boolean print through toString; null prints as "null".
			return String.valueOf(value);
		}
	}
}

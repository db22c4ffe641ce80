/*
 * Stand-in for the DNSimple API (v1) as DnsimpleGate calls it: the A records of the gateway clients' domain names
 * under the domain dnsimple.domain. The real service is DNSimple's hosted DNS; this one keeps the records in memory,
 * per domain (any domain name is accepted), and assigns their ids itself. It does not resolve names.
 *
 * Run (JDK 11+, JDK only):  java stubs/DnsimpleStub.java PORT
 * It listens on 127.0.0.1:PORT. The restserver's setting dnsimple.url is http://127.0.0.1:PORT/v1 (the default
 * http://localhost:8095/v1 with PORT 8095); dnsimple.token is sent as X-DNSimple-Token and not checked here.
 *
 * API (the calls DnsimpleGate makes; a record is {"id":..,"name":..,"record_type":..,"content":..,"ttl":..}):
 *   POST   /v1/domains/{domain}/records       {"record":{"name":..,"record_type":"A","content":IP,"ttl":60}}
 *                                             201 {"record":{...}} with its new id, 400 without record_type/content
 *   GET    /v1/domains/{domain}/records/{id}  200 {"record":{...}}, 404 for an unknown record
 *   DELETE /v1/domains/{domain}/records/{id}  204, 404 for an unknown record
 * Set-up endpoint (not part of the API):
 *   GET    /stub/records                      {"domain":[record, ...], ...}: every record, per domain
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DnsimpleStub {

	static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+|null|true|false)");

	/** domain -> record id -> record */
	static final Map<String, Map<Integer, Map<String, Object>>> domains = new TreeMap<>();
	static int nextId = 1;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", DnsimpleStub::handle);
		server.start();
		System.out.println("DnsimpleStub listening on http://127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (domains) {
			if (path.length == 3 && path[1].equals("stub") && path[2].equals("records") && method.equals("GET")) {
				Map<String, Object> listing = new TreeMap<>();
				domains.forEach((domain, records) -> listing.put(domain, records.values()));
				reply(exchange, 200, json(listing));
			} else if (path.length < 5 || !path[1].equals("v1") || !path[2].equals("domains") || !path[4].equals("records")
					|| path.length > 6) {
				reply(exchange, 404, "{\"message\":\"not found\"}");
			} else if (path.length == 5 && method.equals("POST")) {
				create(exchange, path[3], body);
			} else if (path.length == 6 && (method.equals("GET") || method.equals("DELETE"))) {
				Map<Integer, Map<String, Object>> records = domains.get(path[3]);
				Integer id = path[5].matches("[0-9]{1,9}") ? Integer.valueOf(path[5]) : null;
				Map<String, Object> record = records == null || id == null ? null : records.get(id);
				if (record == null) {
					reply(exchange, 404, "{\"message\":\"Record `" + path[5] + "` not found\"}");
				} else if (method.equals("GET")) {
					reply(exchange, 200, "{\"record\":" + json(record) + "}");
				} else {
					records.remove(id);
					reply(exchange, 204, null);
				}
			} else {
				reply(exchange, 405, "{\"message\":\"method not allowed\"}");
			}
		}
	}

	/** Adds the record of {"record":{...}} (a flat object) to the domain. */
	static void create(HttpExchange exchange, String domain, String body) throws IOException {
		int start = body.indexOf("\"record\"");
		String object = start < 0 ? "" : body.substring(start + 8);
		Map<String, Object> fields = new LinkedHashMap<>();
		Matcher field = FIELD.matcher(object.contains("}") ? object.substring(0, object.indexOf('}')) : "");
		while (field.find()) {
			String value = field.group(2);
			fields.put(field.group(1), field.group(3) != null ? field.group(3).replaceAll("\\\\(.)", "$1")
					: value.equals("null") ? null : value.matches("true|false") ? (Object) Boolean.valueOf(value) : new BigInteger(value));
		}
		if (fields.get("record_type") == null || fields.get("content") == null) {
			reply(exchange, 400, "{\"message\":\"Validation failed: record_type and content are required\"}");
			return;
		}
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("id", nextId++);
		record.put("name", fields.getOrDefault("name", ""));
		record.put("record_type", fields.get("record_type"));
		record.put("content", fields.get("content"));
		record.put("ttl", fields.getOrDefault("ttl", 3600));
		domains.computeIfAbsent(domain, d -> new TreeMap<>()).put((Integer) record.get("id"), record);
		reply(exchange, 201, "{\"record\":" + json(record) + "}");
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(json.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return json.append('}').toString();
		}
		if (value instanceof Collection) {
			StringBuilder json = new StringBuilder("[");
			for (Object element : (Collection<?>) value) {
				json.append(json.length() > 1 ? "," : "").append(json(element));
			}
			return json.append(']').toString();
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void reply(HttpExchange exchange, int code, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

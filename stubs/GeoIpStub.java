/*
 * Stand-in for the GeoIP service of GetBrowserLanguageServlet (api.geoio.com, "q.php?...&qt=geoip&d=semi&q=<IP>"),
 * which answers "city;region;country;isp;latitude;longitude;COUNTRY_CODE" for an IP address. This one knows the IPv4
 * networks it is told about (CIDR -> ISO country code) and answers for addresses in them (longest prefix wins);
 * city, region, ISP and position are left empty, the country name is the JDK's English name of the code.
 *
 * Run (JDK 11+, JDK only):  java stubs/GeoIpStub.java PORT [CIDR=CC ...]     e.g. 203.0.113.0/24=CH
 * It listens on 127.0.0.1:PORT. The restserver's setting geoip.url (the IP address is appended) is
 * http://127.0.0.1:PORT/geoip?q=
 *
 *   GET  /geoip?q=IP                        200 ";;Switzerland;;;;CH", 404 for an address in no known network
 * Set-up endpoint (not part of the service):
 *   POST /stub/network?cidr=203.0.113.0/24&country=CH   adds a network
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class GeoIpStub {

	/** network "a.b.c.d/len" -> country code */
	static final Map<String, String> networks = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] network = args[i].split("=");
			addNetwork(network[0], network[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", GeoIpStub::handle);
		server.start();
		System.out.println("GeoIpStub listening on http://127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (path.equals("/geoip") && method.equals("GET")) {
			String ip = parameter(rawQuery, "q");
			String country = ip == null ? null : lookup(ip);
			if (country == null) {
				reply(exchange, 404, "unknown address");
			} else {
				reply(exchange, 200, ";;" + new Locale("", country).getDisplayCountry(Locale.ENGLISH) + ";;;;" + country);
			}
		} else if (path.equals("/stub/network") && method.equals("POST")) {
			String cidr = parameter(rawQuery, "cidr");
			String country = parameter(rawQuery, "country");
			if (cidr == null || country == null || toInt(cidr.split("/")[0]) == null || !country.matches("[A-Za-z]{2}")) {
				reply(exchange, 400, "cidr and country expected");
				return;
			}
			addNetwork(cidr, country);
			reply(exchange, 200, "added " + cidr + " " + country.toUpperCase());
		} else {
			reply(exchange, 404, "not found");
		}
	}

	static void addNetwork(String cidr, String country) {
		networks.put(cidr.contains("/") ? cidr : cidr + "/32", country.toUpperCase());
	}

	static String lookup(String ip) {
		Integer address = toInt(ip);
		if (address == null) {
			return null;
		}
		String country = null;
		int bestLength = -1;
		for (Map.Entry<String, String> network : networks.entrySet()) {
			String[] parts = network.getKey().split("/");
			int length = Integer.parseInt(parts[1]);
			int mask = length == 0 ? 0 : -1 << (32 - length);
			Integer base = toInt(parts[0]);
			if (base != null && (address & mask) == (base & mask) && length > bestLength) {
				bestLength = length;
				country = network.getValue();
			}
		}
		return country;
	}

	static Integer toInt(String ip) {
		String[] octets = ip.trim().split("\\.");
		if (octets.length != 4) {
			return null;
		}
		int value = 0;
		for (String octet : octets) {
			if (!octet.matches("[0-9]{1,3}") || Integer.parseInt(octet) > 255) {
				return null;
			}
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}

	static String parameter(String rawQuery, String name) {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

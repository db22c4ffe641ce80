/*
 * Stand-in for Apple's push notification service (APNs), the binary interface java-apns 1.0.0.Beta6 speaks: the
 * gateway that IphoneNotificationServiceImpl pushes event notifications to and the feedback service that
 * InactiveAppleDeviceServiceImpl reads the inactive device tokens from. Both over TLS with a client certificate.
 *
 * Run (JDK 11+, JDK only, from the project root):  java stubs/ApnsStub.java PORT [GATEWAY_PORT FEEDBACK_PORT]
 * At start it makes, if missing, the PKCS12 keystore target/apns-stub.p12 (password apns-stub) with keytool: its key
 * and self-signed certificate are both the server's and the application's (apns.certificatePath), and the application
 * trusts it (-Djavax.net.ssl.trustStore=target/apns-stub.p12 -Djavax.net.ssl.trustStorePassword=apns-stub).
 * Gateway on 127.0.0.1:GATEWAY_PORT (2195, apns.gatewayPort), feedback on 127.0.0.1:FEEDBACK_PORT (2196,
 * apns.feedbackPort).
 *
 * APNs API (what java-apns sends and reads):
 *   gateway:  enhanced notification frames, read until the client closes:
 *             command 1 (byte), identifier (int), expiry (int), token length (short), token, payload length (short),
 *             payload (JSON, UTF-8); any other command closes the connection
 *   feedback: on connect, one tuple per inactive token: time (int, seconds since 1970), token length (short), token;
 *             then it closes; the tokens reported are forgotten
 * Set-up endpoints (HTTP on 127.0.0.1:PORT, not part of APNs):
 *   POST /stub/inactive?token=HEX   the next feedback connection reports the token inactive
 *   GET  /stub/pushes               the notifications received: [{"token":"HEX","payload":{...}}, ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class ApnsStub {

	static final File KEYSTORE = new File("target/apns-stub.p12");
	static final String PASSWORD = "apns-stub";

	static final List<String> pushes = new CopyOnWriteArrayList<>();
	static final Map<String, Integer> inactive = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		int gatewayPort = args.length > 2 ? Integer.parseInt(args[1]) : 2195;
		int feedbackPort = args.length > 2 ? Integer.parseInt(args[2]) : 2196;
		SSLContext tls = tls();
		listen(tls, gatewayPort, ApnsStub::gateway);
		listen(tls, feedbackPort, ApnsStub::feedback);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ApnsStub::handle);
		server.start();
		System.out.println("ApnsStub: gateway 127.0.0.1:" + gatewayPort + ", feedback 127.0.0.1:" + feedbackPort
				+ ", set-up http://127.0.0.1:" + port + ", certificate " + KEYSTORE);
	}

	/** The keystore (made by keytool when missing) as key and trusted client certificate. */
	static SSLContext tls() throws Exception {
		if (!KEYSTORE.isFile()) {
			KEYSTORE.getParentFile().mkdirs();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "apns", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(),
					"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}

	static void listen(SSLContext tls, int port, Consumer<Socket> connection) throws IOException {
		SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getByName("127.0.0.1"));
		server.setNeedClientAuth(true);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> connection.accept(socket)).start();
				} catch (IOException e) {
					System.out.println("accept: " + e);
				}
			}
		});
		accept.start();
	}

	static void gateway(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				int command = in.read();
				if (command != 1) {
					if (command >= 0) {
						System.out.println("gateway: command " + command + " not supported, connection closed");
					}
					return;
				}
				in.readInt(); // identifier
				in.readInt(); // expiry
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				String push = "{\"token\":\"" + hex(token) + "\",\"payload\":" + new String(payload, StandardCharsets.UTF_8) + "}";
				System.out.println("gateway: " + push);
				pushes.add(push);
			}
		} catch (EOFException e) {
			System.out.println("gateway: frame cut off");
		} catch (IOException e) {
			System.out.println("gateway: " + e);
		}
	}

	static void feedback(Socket socket) {
		try (Socket s = socket; DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
			for (String token : inactive.keySet()) {
				byte[] bytes = new byte[token.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
				}
				out.writeInt(inactive.remove(token));
				out.writeShort(bytes.length);
				out.write(bytes);
				System.out.println("feedback: " + token + " inactive");
			}
			out.flush();
		} catch (IOException e) {
			System.out.println("feedback: " + e);
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		int code = 200;
		String body;
		if (request.equals("GET /stub/pushes")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			body = "[" + String.join(",", pushes) + "]";
		} else if (request.matches("POST /stub/inactive\\?token=([0-9a-fA-F]{2})+")) {
			inactive.put(request.substring(request.indexOf('=') + 1).toUpperCase(), (int) (System.currentTimeMillis() / 1000));
			body = "inactive";
		} else {
			code = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}

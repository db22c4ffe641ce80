/*
 * Starts single-file Java stubs as subprocesses and waits until they accept connections, and later
 * stops them. It also sends plain HTTP requests to them, and builds a Spring context whose
 * Connector reads the gdserver address from a mocked ParameterService. Callers pick a free port
 * first, start a stub on it, build the context around an isolated Hazelcast instance, and close
 * the context, Hazelcast and the stub in that order.
 */
package pl.solrivo.containerserver;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.connector.UrlBuilder;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.impl.DeviceSessions;

/**
 * Runs the gdserver stand-in (stubs/GdServerStub.java) as a subprocess and builds the Connector the way the
 * Spring context does: Connector, UrlBuilder (prototype), DeviceSessions on an embedded Hazelcast, the services
 * under test and a ParameterService mock whose GDSERVER_ADDRESSES is the given address.
 */
public class GdServerTestSupport {

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed on return, so the
	 * port is free when handed out but not reserved.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the gdserver stand-in on 127.0.0.1:port from the project root and waits until it answers. */
	public static Process startStub(int port) throws Exception {
		return startStub("GdServerStub", port);
	}

	/** Starts stubs/NAME.java PORT [ARGS] on 127.0.0.1:port from the project root and waits until it accepts connections. */
	public static Process startStub(String name, int port, String... args) throws Exception {
		// The path is relative to the working directory, which is why the tests must run from the
		// project root.
		File source = new File("stubs/" + name + ".java");
		if (!source.isFile()) {
			throw new IllegalStateException("Not found " + source.getAbsolutePath() + " (run from the project root)");
		}
		// The stub's output and error stream both go to this file, whose path is named in every
		// failure message.
		File log = File.createTempFile(name, ".log");
		log.deleteOnExit();
		// Launches the source file directly with the java binary of the running JDK, which
		// compiles and runs a single-file program without a build step.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<String>(Arrays.asList(java, source.getPath(), String.valueOf(port)));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Polls for up to 60 seconds, trying to connect every 200 ms.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			// A stub that exited cannot start listening later, so waiting ends at once.
			if (!process.isAlive()) {
				throw new IllegalStateException(name + " exited, see " + log);
			}
			// A connection that succeeds proves the stub listens; try-with-resources closes the
			// probe socket right away.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException notYet) {
				Thread.sleep(200);
			}
		}
		// The process is stopped before throwing so that a stub that never answered does not
		// outlive the test.
		stopStub(process);
		throw new IllegalStateException(name + " does not answer on port " + port + ", see " + log);
	}

	/**
	 * A null process is ignored, so tearDown can call this even when setUp failed before the stub
	 * started. Otherwise it asks the process to end and kills it forcibly if it has not ended
	 * within 10 seconds.
	 */
	public static void stopStub(Process process) throws InterruptedException {
		if (process == null) {
			return;
		}
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}

	/** Body of the answer to an HTTP request without a body. */
	public static String http(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(10000);
		// Answers with status 400 or above are read from the error stream, so their body is
		// returned instead of getInputStream throwing.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static HazelcastInstance newHazelcast() {
		Config config = new Config();
		// A name made from nanoTime keeps instances from different tests apart within one JVM.
		config.setInstanceName("gdserver-test-" + System.nanoTime());
		// Binding only to the loopback address with both multicast and TCP/IP joining off makes
		// each instance a one-member cluster that never joins another test's instance.
		config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
		config.setProperty("hazelcast.socket.bind.any", "false");
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "log4j");
		JoinConfig join = config.getNetworkConfig().getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(false);
		return Hazelcast.newHazelcastInstance(config);
	}

	public static AnnotationConfigApplicationContext createContext(HazelcastInstance hazelcast, String gdServerAddresses,
			Class<?>... services) {
		// A nice mock answers null or zero to any call that is not stubbed; only
		// GDSERVER_ADDRESSES returns the given address, on every call.
		ParameterService parameterService = EasyMock.createNiceMock(ParameterService.class);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES))
				.andStubReturn(gdServerAddresses);
		EasyMock.replay(parameterService);

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The ready-made instances are registered as singletons before refresh, so the registered
		// beans can be wired with them.
		context.getBeanFactory().registerSingleton("hazelcast", hazelcast);
		context.getBeanFactory().registerSingleton("parameterService", parameterService);
		context.register(Connector.class, UrlBuilder.class, DeviceSessions.class);
		context.register(services);
		// refresh must come after every register call; it creates the beans and injects the
		// Hazelcast instance and the mock.
		context.refresh();
		return context;
	}
}

package pl.solrivo.restserver.rest;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import pl.solrivo.containerserver.GdServerTestSupport;

/**
 * Runs a JDK-only stand-in of stubs/ (java stubs/NAME.java PORT) on a free port for the job tests, until the JVM ends.
 */
class StubProcess {

	/** Starts stubs/name.java and returns its URL (http://127.0.0.1:PORT) once it accepts connections. */
	static String start(String name) throws Exception {
		int port = GdServerTestSupport.freePort();
		File log = File.createTempFile(name, ".log");
		final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			if (!process.isAlive()) {
				throw new IllegalStateException(name + " exited, see " + log);
			}
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return "http://127.0.0.1:" + port;
			} catch (IOException notYet) {
				// still starting
			}
		}
		process.destroy();
		throw new IllegalStateException(name + " does not answer on port " + port + ", see " + log);
	}
}

package pl.solrivo.restserver.rest;

import pl.solrivo.containerserver.GdServerTestSupport;

/**
 * Runs a JDK-only stand-in of stubs/ (java stubs/NAME.java PORT) on a free port for the job tests, until the JVM ends.
 */
class StubProcess {

	/** Starts stubs/name.java PORT [ARGS] and returns its URL (http://127.0.0.1:PORT) once it accepts connections. */
	static String start(String name, String... args) throws Exception {
		// The port is picked before the stub starts and is passed to it as its argument.
		int port = GdServerTestSupport.freePort();
		Process process = GdServerTestSupport.startStub(name, port, args);
		// The hook is the only place that stops the stub, so it runs until the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return "http://127.0.0.1:" + port;
	}
}

/*
 * Runs ExecCmdService against the gdserver stub process started on a free port, with the Connector
 * and DeviceSessions built by GdServerTestSupport. Each test gets its own stub, Hazelcast instance
 * and context.
 */
package pl.solrivo.containerserver;

import static org.junit.Assert.assertNull;

import com.hazelcast.core.HazelcastInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** ExecCmdService runs a command on a gateway device through the real Connector and the gdserver stand-in. */
public class ExecCmdServiceTests {

	private Process stub;
	private String stubUrl;
	private HazelcastInstance hazelcast;
	private AnnotationConfigApplicationContext context;

	@Before
	public void setUp() throws Exception {
		int port = GdServerTestSupport.freePort();
		stub = GdServerTestSupport.startStub(port);
		stubUrl = "http://127.0.0.1:" + port;
		hazelcast = GdServerTestSupport.newHazelcast();
		context = GdServerTestSupport.createContext(hazelcast, stubUrl, ExecCmdService.class);
	}

	@After
	public void tearDown() throws Exception {
		// The context is closed first because its DeviceSessions bean was built on the Hazelcast
		// instance that is shut down next.
		if (context != null) {
			context.close();
		}
		if (hazelcast != null) {
			hazelcast.shutdown();
		}
		GdServerTestSupport.stopStub(stub);
	}

	@Test
	public void testExecuteCommandOnDisconnectedDevice() throws Exception {
		ExecCmdService service = context.getBean(ExecCmdService.class);

		// No session was ever recorded for this MAC, so the command cannot be routed and the
		// service answers null.
		assertNull(service.executeCommand("00:1A:2B:3C:4D:5F", "reboot.sh"));
	}
}

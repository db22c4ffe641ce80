/*
 * Points the Connector at a port where nothing listens and checks how a request for a device
 * fails. The context is built with GdServerTestSupport around a fresh embedded Hazelcast instance
 * and is closed before that instance shuts down.
 */
package pl.solrivo.containerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hazelcast.core.HazelcastInstance;
import com.weldenor.gdserver.rest.response.ExecuteCommandResponse;
import com.weldenor.gdserver.rest.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.service.impl.DeviceSessions;

/** The Connector when the gdserver of GDSERVER_ADDRESSES does not answer (a closed port). */
public class ConnectorTests {

	private static final String MAC = "00:1A:2B:3C:4D:5E";

	private HazelcastInstance hazelcast;
	private AnnotationConfigApplicationContext context;

	@Before
	public void setUp() throws Exception {
		// freePort closes its socket before returning, so the port is free but nothing listens on
		// it, and a connection is refused at once.
		String closedPortUrl = "http://127.0.0.1:" + GdServerTestSupport.freePort();
		hazelcast = GdServerTestSupport.newHazelcast();
		context = GdServerTestSupport.createContext(hazelcast, closedPortUrl, ExecCmdService.class);
	}

	@After
	public void tearDown() {
		if (context != null) {
			context.close();
		}
		if (hazelcast != null) {
			hazelcast.shutdown();
		}
	}

	@Test
	public void testGdServerNotReachable() {
		Connector connector = context.getBean(Connector.class);

		Response response = connector.get(MAC, "/rest/device/" + MAC + "/executeCommand", null,
				ExecuteCommandResponse.class);

		// Even on failure the answer is an instance of the requested response class, not a bare
		// Response.
		assertEquals(ExecuteCommandResponse.class, response.getClass());
		assertEquals(Response.Status.CLUSTER_NOT_CONNECTED, response.getStatus());
		// A failed request must leave no session for the MAC in DeviceSessions.
		assertNull(context.getBean(DeviceSessions.class).get(MAC));
		assertNull(context.getBean(ExecCmdService.class).executeCommand(MAC, "reboot.sh"));
	}
}

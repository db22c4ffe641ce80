package pl.solrivo.containerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.weldenor.gdserver.rest.response.CommandResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import pl.solrivo.restserver.service.impl.DeviceSessions;

/** ExecCmdService runs a command on a gateway device through the real Connector and the gdserver stand-in. */
public class ExecCmdServiceTests {

	private static final String MAC = "00:1A:2B:3C:4D:5E";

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
		if (context != null) {
			context.close();
		}
		if (hazelcast != null) {
			hazelcast.shutdown();
		}
		GdServerTestSupport.stopStub(stub);
	}

	@Test
	public void testExecuteCommandOnConnectedDevice() throws Exception {
		GdServerTestSupport.http("POST", stubUrl + "/stub/device/" + MAC + "?publicIp=198.51.100.7&localIp=192.168.5.3");
		ExecCmdService service = context.getBean(ExecCmdService.class);

		CommandResult result = service.executeCommand(MAC, "reboot.sh");

		assertNotNull(result);
		assertEquals(0, result.getStatusCode());
		assertTrue(result.getOutput(), result.getOutput().contains("reboot.sh"));
		assertEquals(stubUrl, context.getBean(DeviceSessions.class).get(MAC));
		String state = GdServerTestSupport.http("GET", stubUrl + "/stub/device/" + MAC);
		assertTrue(state, state.contains("\"commands\":[\"reboot.sh\"]"));
	}

	@Test
	public void testExecuteCommandOnDisconnectedDevice() throws Exception {
		ExecCmdService service = context.getBean(ExecCmdService.class);

		assertNull(service.executeCommand("00:1A:2B:3C:4D:5F", "reboot.sh"));
	}
}

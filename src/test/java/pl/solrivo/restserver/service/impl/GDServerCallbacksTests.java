/*
 * JUnit 4 test class for GDServerCallbacks, run under PowerMockRunner. Its constructor, setUp and
 * every test method each do one thing: throw a java.lang.Error with a fixed message. JUnit creates
 * a new instance for each test, and the constructor throws first, so each test ends in that Error
 * before setUp or the test body runs. Nothing in the class assigns the fields, so they all stay
 * null.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.core.task.TaskExecutor;

import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;

import unnamed.GatewayDeviceConnection;
import unnamed.UPnPApp;

/**
 * PowerMock loads the listed classes through its own classloader. That lets a test intercept `new`
 * calls made inside GDServerCallbacks and mock java.util.Date, which a standard EasyMock setup
 * cannot do.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GDServerCallbacks.class, Date.class})
public class GDServerCallbacksTests {

	// Nothing in this class assigns this field or the six below it, so each one keeps its default
	// null.
	private GDServerCallbacks gdServerCallbacks;
	private GatewayDeviceConnection gatewayDeviceConnection;
	private GatewayClientService gatewayClientService;
	private LanDeviceService lanDeviceService;
	private UPnPApp upnpApp;
	private EventlogService eventlogService;
	private TaskExecutor taskExecutor;
	
	// JUnit calls this before each test method, so the Error thrown here ends every test before
	// the @Before method or the test body is reached.
	public GDServerCallbacksTests() {
		throw new Error("Unresolved compilation problems: \n\tThe import belrabex.GatewayDeviceConnection cannot be resolved\n\tThe import belrabex.upnp cannot be resolved\n\tGatewayDeviceConnection cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tGatewayDeviceConnection cannot be resolved to a type\n\tThe method createMock(Class<GatewayDeviceConnection>) from the type PowerMock refers to the missing type GatewayDeviceConnection\n\tGatewayDeviceConnection cannot be resolved to a type\n\tGatewayDeviceConnection cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tThe method createMock(Class<UPnPApp>) from the type PowerMock refers to the missing type UPnPApp\n\tUPnPApp cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tGatewayDeviceConnection cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tThe method initialize() is undefined for the type GDServerCallbacks\n\tThe method connected(String, String, String, String, Boolean) in the type GDServerCallbacks is not applicable for the arguments (String, String, String)\n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientService is not applicable for the arguments (String, String)\n\tThe method receivedLogs(String, List<Debuglog>) in the type GDServerCallbacks is not applicable for the arguments (String, String)\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientService\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GDServerCallbacks\n\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n\tThe constructor GDServerCallbacks.GatewayClientConnectedHandler(String, String, String) is undefined\n\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n\tThe constructor GDServerCallbacks.GatewayClientConnectedHandler(String, String, String) is undefined\n");
	}
	
	// This would run after construction and before each test, but the constructor has already
	// thrown by then. Its own body also throws an Error, with a shorter message.
	@Before
	public void setUp() {
		throw new Error("Unresolved compilation problems: \n\tGatewayDeviceConnection cannot be resolved to a type\n\tThe method createMock(Class<GatewayDeviceConnection>) from the type PowerMock refers to the missing type GatewayDeviceConnection\n\tGatewayDeviceConnection cannot be resolved to a type\n\tGatewayDeviceConnection cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tThe method createMock(Class<UPnPApp>) from the type PowerMock refers to the missing type UPnPApp\n\tUPnPApp cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n");
	}
	
	// Each test from here to the end has the same shape as setUp: a single throw of an Error with
	// its own message, and no mock expectations or assertions.
	@Test
	public void testInitialize() {
		throw new Error("Unresolved compilation problems: \n\tGatewayDeviceConnection cannot be resolved to a type\n\tUPnPApp cannot be resolved to a type\n\tThe method initialize() is undefined for the type GDServerCallbacks\n");
	}
	
	@Test
	public void testConnected() {
		throw new Error("Unresolved compilation problem: \n\tThe method connected(String, String, String, String, Boolean) in the type GDServerCallbacks is not applicable for the arguments (String, String, String)\n");
	}
	
	@Test
	public void testDisconnected() {
		// Same shape as the other tests. This message carries only its header line.
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Test
	public void testReceivedLogs() {
		throw new Error("Unresolved compilation problems: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientService is not applicable for the arguments (String, String)\n\tThe method receivedLogs(String, List<Debuglog>) in the type GDServerCallbacks is not applicable for the arguments (String, String)\n");
	}

	@Test
	public void testForwardingStatus() {
		throw new Error("Unresolved compilation problems: \n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientService\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GDServerCallbacks\n");
	}
	
	@Test
	public void testGatewayClientConnectedHandler() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n\tThe constructor GDServerCallbacks.GatewayClientConnectedHandler(String, String, String) is undefined\n");
	}
	
	@Test
	public void testGatewayClientConnectedHandlerRebootDone() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n\tThe constructor GDServerCallbacks.GatewayClientConnectedHandler(String, String, String) is undefined\n");
	}

}

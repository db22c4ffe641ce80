/*
 * Shared fixture for tests of GatewayClientServiceImpl. Before each test it builds a real service
 * and creates a PowerMock mock for each collaborator, handing most of them to the service through
 * its setters. It also mocks the static methods of Utils. After each test it resets all mocks. The
 * fields are protected, so classes that extend this one can record expectations on the same mock
 * objects that the service holds.
 */
package pl.solrivo.restserver.service.impl;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.powermock.api.easymock.PowerMock;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.GatewayClientVersionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.util.Utils;

public class GatewayClientServiceInternal {
	
	protected GatewayClientDAO gatewayClientDAO;
	protected GatewayClientSessionDAO gatewayClientSessionDAO;
	protected GatewayClientVersionDAO gatewayClientVersionDAO;
	protected GatewayClientServiceImpl gatewayClientService;
	protected AuthenticationUtils authUtils;
	protected GatewayDeviceConnectionService gatewayDeviceConnection;
	protected EventlogService eventlogService;
	protected ActivationCodeHandler activationCodeHandler;
	protected JsonDebuglogMapper jsonDebuglogMapper;
	protected DebuglogDAO debuglogDAO;
	protected ContainerserverServiceFactory containerserverServiceFactory;
	protected LanDeviceDAO lanDeviceDAO;
	protected SystemSupport systemSupport;
	protected ParameterService parameterService;
	protected DnsimpleGate dnsimpleGate;
	protected Connector connector;
	protected HTTPClientService httpClientService;
		
	/**
	 * Every mock here comes from PowerMock.createMock, so it joins PowerMock's shared set of mocks
	 * that replayAll, verifyAll and resetAll act on. A test must record its expectations and then
	 * call replayAll before it calls the service.
	 */
	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		gatewayClientVersionDAO = PowerMock.createMock(GatewayClientVersionDAO.class);
		authUtils = PowerMock.createMock(AuthenticationUtils.class);		
		// The service is a real instance because it is the object under test. Each setter call
		// that follows replaces one of its collaborators with the matching mock, so the service
		// reaches no real database or device connection.
		gatewayClientService = new GatewayClientServiceImpl();
		gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnectionService.class);
		gatewayClientService.setAuthUtils(authUtils);
		gatewayClientService.setGatewayClientDAO(gatewayClientDAO);
		gatewayClientSessionDAO = PowerMock.createMock(GatewayClientSessionDAO.class);
		gatewayClientService.setGatewayClientSessionDAO(gatewayClientSessionDAO);
		gatewayClientService.setGatewayClientVersionDAO(gatewayClientVersionDAO);
		gatewayClientService.setGatewayDeviceConnection(gatewayDeviceConnection);
		eventlogService = PowerMock.createMock(EventlogService.class);
		gatewayClientService.setEventlogService(eventlogService);
		activationCodeHandler = PowerMock.createMock(ActivationCodeHandler.class);
		gatewayClientService.setActivationCodeHandler(activationCodeHandler);
		jsonDebuglogMapper = PowerMock.createMock(JsonDebuglogMapper.class);
		debuglogDAO = PowerMock.createMock(DebuglogDAO.class);
		gatewayClientService.setDebuglogDAO(debuglogDAO);
		containerserverServiceFactory = PowerMock.createMock(ContainerserverServiceFactory.class);
		gatewayClientService.setContainerserverServiceFactory(containerserverServiceFactory);
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		gatewayClientService.setLanDeviceDAO(lanDeviceDAO);
		systemSupport = PowerMock.createMock(SystemSupport.class);
		gatewayClientService.setSystemSupport(systemSupport);
		parameterService = PowerMock.createMock(ParameterService.class);
		gatewayClientService.setParameterService(parameterService);
		dnsimpleGate = PowerMock.createMock(DnsimpleGate.class);
		gatewayClientService.setDnsimpleGate(dnsimpleGate);
		connector = PowerMock.createMock(Connector.class);
		gatewayClientService.setConnector(connector);
		// From here on, calls to Utils's static methods return what a test records. For this to
		// take effect, PowerMock needs Utils listed in @PrepareForTest on the running test class.
		PowerMock.mockStatic(Utils.class);
	}
	
	@After
	public void tearDown() {
		// Clears the expectations and state of every PowerMock mock, so that recordings from one
		// test cannot leak into the next. setUp then builds fresh mocks anyway.
		PowerMock.resetAll();
	}

}

/*
 * Base for unit tests of LanDeviceServiceImpl. Before each test it builds a new service, creates
 * PowerMock mocks of its collaborators and wires them into the service through its setters. The
 * mocks are kept in protected fields, so subclasses can record expectations on the same instances
 * the service holds. After each test resetAll returns every mock made through PowerMock to a fresh
 * state, so no expectation carries over into the next test.
 */
package pl.solrivo.restserver.service.impl;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.powermock.api.easymock.PowerMock;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;

public class LanDeviceServiceInternal {

	/**
	 * The one real object is the class under test; every other field holds a mock.
	 */
	protected LanDeviceServiceImpl lanDeviceService;
	protected LanDeviceDAO lanDeviceDAO;
	protected AuthenticationUtils authUtils;
	protected ProductManagementService productManagementService;
	protected DeviceDriverFactory deviceDriverFactory;
	protected GatewayClientService gatewayClientService;
	protected GatewayClientDAO gatewayClientDAO;
	protected SystemSupport systemSupport;
	protected EventlogService eventlogService;
	protected VideoStreamService videoStreamService;
	protected GatewayDeviceConnectionService gatewayDeviceConnection;
	protected EmailNotificationService emailNotificationService;
	protected ActivationCodeHandler activationCodeHandler;
	protected VivotekCameraIpAddressDiscoveryService ipAddressDiscoveryService;
	protected DeviceDescDAO deviceDescDAO;
	protected PasswordGenerator passwordGenerator;
	protected ContainerserverServiceFactory containerserverServiceFactory;
	protected EventDAO eventDAO;
	protected LanDeviceParamDAO lanDeviceParamDAO;

	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		// A new service is built per test, so mocks injected in a previous test are never reused.
		lanDeviceService = new LanDeviceServiceImpl();
		// PowerMock.createMock gives default EasyMock mocks: once replayed, a call with no
		// recorded expectation fails the test, and the order of calls is not checked.
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		lanDeviceService.setLanDeviceDAO(lanDeviceDAO);
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		lanDeviceService.setAuthUtils(authUtils);
		productManagementService = PowerMock.createMock(ProductManagementService.class);
		lanDeviceService.setProductManagementService(productManagementService);
		deviceDriverFactory = PowerMock.createMock(DeviceDriverFactory.class);
		lanDeviceService.setDeviceDriverFactory(deviceDriverFactory);
		gatewayClientService = PowerMock.createMock(GatewayClientService.class);
		lanDeviceService.setGatewayClientService(gatewayClientService);
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		lanDeviceService.setGatewayClientDAO(gatewayClientDAO);
		systemSupport = PowerMock.createMock(SystemSupport.class);
		lanDeviceService.setSystemSupport(systemSupport);
		eventlogService = PowerMock.createMock(EventlogService.class);
		lanDeviceService.setEventlogService(eventlogService);
		videoStreamService = PowerMock.createMock(VideoStreamService.class);
		lanDeviceService.setVideoStreamService(videoStreamService);
		gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnectionService.class);
		lanDeviceService.setGatewayDeviceConnection(gatewayDeviceConnection);
		emailNotificationService = PowerMock.createMock(EmailNotificationService.class);
		lanDeviceService.setEmailNotificationService(emailNotificationService);
		activationCodeHandler = PowerMock.createMock(ActivationCodeHandler.class);
		lanDeviceService.setActivationCodeHandler(activationCodeHandler);
		ipAddressDiscoveryService = PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);
		deviceDescDAO = PowerMock.createMock(DeviceDescDAO.class);
		lanDeviceService.setDeviceDescDAO(deviceDescDAO);
		passwordGenerator = PowerMock.createMock(PasswordGenerator.class);
		lanDeviceService.setPasswordGenerator(passwordGenerator);
		containerserverServiceFactory = PowerMock.createMock(ContainerserverServiceFactory.class);
		lanDeviceService.setContainerserverServiceFactory(containerserverServiceFactory);
		eventDAO = PowerMock.createMock(EventDAO.class);
		lanDeviceService.setEventDAO(eventDAO);
		lanDeviceParamDAO = PowerMock.createMock(LanDeviceParamDAO.class);
		lanDeviceService.setLanDeviceParamDAO(lanDeviceParamDAO);
	}

	@After
	public void tearDown() {
		// resetAll clears the recorded expectations and replay state of all mocks created through
		// PowerMock. The next setUp therefore starts from nothing, even though it builds new mocks
		// anyway.
		PowerMock.resetAll();
	}

}

/*
 * Unit tests for LanDeviceServiceImpl that run its operations against EasyMock and PowerMock mocks
 * of its DAOs, device drivers and services. setUp builds a fresh service and injects one mock per
 * collaborator. Each test records the exact calls and return values it expects, switches every
 * mock to replay with replayAll, calls one service method, checks the result, and then confirms
 * with verifyAll that every recorded call happened. The mocks are not nice mocks, so any call that
 * was not recorded fails the test, and the recorded calls therefore show which branch the service
 * takes. expectNew replaces `new Date()` inside the service with fixed times.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.resetAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.test.rest.Utils.constructDate;
import static pl.solrivo.restserver.test.rest.Utils.verifyDevice;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraDiscoveryService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.LogConfiguration;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse.UpdateDeviceProductStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * Tests for the LAN device service, run against mocked collaborators.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class})
public class LanDeviceServiceTests extends LanDeviceServiceInternal {
	
	// Runs before each test. Each collaborator is created with PowerMock.createMock rather than
	// plain EasyMock so that replayAll, verifyAll and resetAll cover all of them. A new
	// LanDeviceServiceImpl is built every time, so state set through setters such as setConnector
	// or setUpdateVersionOnConnect does not carry into the next test.
	@Override
	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		lanDeviceService = new LanDeviceServiceImpl();
		
		// The service receives each mock through its setter. If a test does not record a call the
		// service makes on one of these mocks, the test fails with an unexpected-call error
		// instead of reaching real database or network code.
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		lanDeviceService.setGatewayClientDAO(gatewayClientDAO);
		
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		lanDeviceService.setLanDeviceDAO(lanDeviceDAO);
		
		deviceDescDAO = PowerMock.createMock(DeviceDescDAO.class);
		lanDeviceService.setDeviceDescDAO(deviceDescDAO);
		
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		lanDeviceService.setAuthUtils(authUtils);
		
		// The driver factory mock decides which GenericLanDevice mock the service talks to. Tests
		// make getDriver return null to drive the FAILED_DRIVERNOTFOUND branches, and they create
		// a new driver mock per device when the calls have to be told apart.
		deviceDriverFactory = PowerMock.createMock(DeviceDriverFactory.class);
		lanDeviceService.setDeviceDriverFactory(deviceDriverFactory);
		
		containerserverServiceFactory = PowerMock.createMock(ContainerserverServiceFactory.class);
		lanDeviceService.setContainerserverServiceFactory(containerserverServiceFactory);
		
		passwordGenerator = PowerMock.createMock(PasswordGenerator.class);
		lanDeviceService.setPasswordGenerator(passwordGenerator);
		
		ipAddressDiscoveryService = PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);
		
		eventlogService = PowerMock.createMock(EventlogService.class);
		lanDeviceService.setEventlogService(eventlogService);
		
		gatewayClientService = PowerMock.createMock(GatewayClientService.class);
		lanDeviceService.setGatewayClientService(gatewayClientService);
		
		activationCodeHandler = PowerMock.createMock(ActivationCodeHandler.class);
		lanDeviceService.setActivationCodeHandler(activationCodeHandler);
		
		// findById on this mock is how the service looks up a live gateway device by its serial.
		// Tests return null where the gateway is treated as absent and an empty GatewayDevice
		// where it has to count as connected.
		gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnectionService.class);
		lanDeviceService.setGatewayDeviceConnection(gatewayDeviceConnection);
		
		lanDeviceParamDAO = PowerMock.createMock(LanDeviceParamDAO.class);
		lanDeviceService.setLanDeviceParamDAO(lanDeviceParamDAO);
		
		productManagementService = PowerMock.createMock(ProductManagementService.class);
		lanDeviceService.setProductManagementService(productManagementService);
		
		// getCurrentDate on this mock supplies the current time for product, trial and
		// notification logic. This is separate from the expectNew(Date.class) interception, which
		// covers the places where the service creates `new Date()` directly, such as removal and
		// IP checks.
		systemSupport = PowerMock.createMock(SystemSupport.class);
		lanDeviceService.setSystemSupport(systemSupport);
		
		emailNotificationService = PowerMock.createMock(EmailNotificationService.class);
		lanDeviceService.setEmailNotificationService(emailNotificationService);
		
		videoStreamService = PowerMock.createMock(VideoStreamService.class);
		lanDeviceService.setVideoStreamService(videoStreamService);
		
		eventDAO = PowerMock.createMock(EventDAO.class);
		lanDeviceService.setEventDAO(eventDAO);
		
		// The parameter service supplies configuration values as strings, such as periods like
		// "3d" or "4h" and MAC prefixes. Tests pin the exact ParameterCode that the service asks
		// for.
		parameterService = PowerMock.createMock(ParameterService.class);
		lanDeviceService.setParameterService(parameterService);
	}
	
	// Mock for configuration parameters. It is declared in this class, and setUp creates it and
	// injects it into the service like the other collaborators.
	private ParameterService parameterService;

	
	// Discovery finds two devices. The first has the same MAC as registered device 1, so it is
	// dropped. Only the second, dev10, is returned, carrying the description found by its driver
	// class and the gateway client converted from the entity. Registered device 2 is not seen by
	// discovery, so it plays no part in the result.
	@Test 
	public void testFindLanDevices() throws Exception {
		// ensureLoggedIn returns void, so it is recorded by calling it in record state.
		// expectLastCall then sets how many times the service must call it, which is twice here.
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		// The gateway client is looked up by gateway client id 1, current user id 1 and the flag
		// false. EasyMock matches the arguments by equality, so any other value would be an
		// unexpected call.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		
		List<DiscoveredLanDevice> discoveredDevices = new ArrayList<DiscoveredLanDevice>(2);
		DiscoveredLanDevice discoveredDevice1 = new DiscoveredLanDevice("00:0A:E6:3E:FD:E1", "192.168.1.1", "dev1");
		discoveredDevice1.setDeviceDriver("CameraVivotekGeneric");
		discoveredDevices.add(discoveredDevice1);
		DiscoveredLanDevice discoveredDevice2 = new DiscoveredLanDevice("00:0A:E6:3E:FD:10", "192.168.1.10", "dev10");
		discoveredDevice2.setDeviceDriver("CameraVivotekGeneric");
		discoveredDevices.add(discoveredDevice2);
		
		// The factory hands out the discovery service. Discovery is asked to search behind the
		// serial of the fixture gateway client, so the prepared gateway client and this serial
		// string must agree.
		VivotekCameraDiscoveryService discoveryService = PowerMock.createMock(VivotekCameraDiscoveryService.class);
		EasyMock.expect(containerserverServiceFactory.getVivotekCameraDiscoveryService()).andReturn(discoveryService);
		EasyMock.expect(discoveryService.discover("00:1A:B6:00:0B:B5")).andReturn(discoveredDevices);
		
		// Devices already stored for the gateway client. The service compares discovered MACs
		// against this list, and only device 1's MAC matches a discovered one.
		List<LanDeviceEntity> alreadyRegisteredDevices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity alreadyRegisteredDevice1 = new LanDeviceEntity();
		alreadyRegisteredDevice1.setLanDeviceId(1);
		alreadyRegisteredDevice1.setName("dev1");
		alreadyRegisteredDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		alreadyRegisteredDevice1.setMac("00:0A:E6:3E:FD:E1");
		alreadyRegisteredDevice1.setIpAddress("192.168.1.1");
		alreadyRegisteredDevice1.setPort(80);
		alreadyRegisteredDevice1.setUsername("root");
		alreadyRegisteredDevice1.setPass("rootPass");
		alreadyRegisteredDevice1.setVersion("TC5633-TCSW-0100h");
		alreadyRegisteredDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		alreadyRegisteredDevices.add(alreadyRegisteredDevice1);
		LanDeviceEntity alreadyRegisteredDevice2 = new LanDeviceEntity();
		alreadyRegisteredDevice2.setLanDeviceId(2);
		alreadyRegisteredDevice2.setName("dev2");
		alreadyRegisteredDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		alreadyRegisteredDevice2.setMac("00:0A:E6:3E:FD:E2");
		alreadyRegisteredDevice2.setIpAddress("192.168.1.2");
		alreadyRegisteredDevice2.setPort(80);
		alreadyRegisteredDevice2.setUsername("root");
		alreadyRegisteredDevice2.setPass("rootPass");
		alreadyRegisteredDevice2.setVersion("TC5633-TCSW-0100h");
		alreadyRegisteredDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		alreadyRegisteredDevices.add(alreadyRegisteredDevice2);
		
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(alreadyRegisteredDevices);
		// Both discovered devices report the same driver class, so the description lookup by that
		// class is recorded once and then widened by expectLastCall to allow repeated calls.
		EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).
				andReturn(TestDataUtils.prepareDeviceDescEntity());
		EasyMock.expectLastCall().times(2);
		// A null from findById means no live gateway device is registered for this serial. The
		// lookup must happen exactly twice during findLanDevices.
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		
		PowerMock.replayAll();
		List<LanDevice> response = lanDeviceService.findLanDevices(1);
		PowerMock.verifyAll();
		
		// The expected device sets only MAC, IP, name, description and gateway client. The
		// LanDevice that the service returns must leave every other field at its default for the
		// equality check to pass.
		LanDevice expDev = new LanDevice();
		expDev.setMac("00:0A:E6:3E:FD:10");
		expDev.setIpAddress("192.168.1.10");
		expDev.setName("dev10");
		expDev.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		expDev.setGatewayClient(TestDataUtils.prepareGatewaClient());
		List<LanDevice> expectedResponse = new ArrayList<LanDevice>();
		expectedResponse.add(expDev);
		
		// LanDevice equality decides the result, so the service must return the devices in the
		// order discovery produced them, minus the registered ones.
		Assert.assertEquals(expectedResponse, response);
	}
	
	// Verifies a device already stored for gateway client 1. The service finds that client's
	// stored devices, loads the description by id, picks the driver by its driver class with false
	// as the second argument, and passes the driver a LanDevice that carries the stored
	// credentials. The driver's AccessVerificationStatus becomes the response status, and the
	// verified device is returned with it.
	@Test 
	public void testVerifyDiscoveredLanDevice() throws Exception {
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(false, false, false);
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(devices);
		
		EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
		
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		
		LanDevice deviceToVerify = new LanDevice();
		deviceToVerify.setMac("00:02:D1:06:CD:80");
		deviceToVerify.setIpAddress("192.168.21.138");
		deviceToVerify.setUser("root");
		deviceToVerify.setPass("rootPass");
		deviceToVerify.setGatewayClient(TestDataUtils.prepareGatewaClient());
		deviceToVerify.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		// The argument to verify is matched by equality. The LanDevice the service builds
		// therefore needs exactly this MAC, IP, user, password, gateway client and description,
		// and must have no other fields set.
		EasyMock.expect(driver.verify(deviceToVerify)).andReturn(AccessVerificationStatus.OK);
		
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null);
		
		PowerMock.replayAll();
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		// The expected response pairs the OK status with the same device that was passed to the
		// driver. If the service returned a different LanDevice instance with other fields, the
		// equality check would fail.
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.OK, deviceToVerify);
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}

	// Follows the same path as the successful verification, except that the driver answers
	// NOANSWER. The response keeps the device and only the status changes, which shows the service
	// passes the driver status through rather than collapsing it into FAILED.
	@Test 
	public void testVerifyDiscoveredLanDeviceFailedVerify() throws Exception {
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(false, false, false);
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(devices);
		EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
		
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		
		LanDevice deviceToVerify = new LanDevice();
		deviceToVerify.setMac("00:02:D1:06:CD:80");
		deviceToVerify.setIpAddress("192.168.21.138");
		deviceToVerify.setUser("root");
		deviceToVerify.setPass("rootPass");
		deviceToVerify.setGatewayClient(TestDataUtils.prepareGatewaClient());
		deviceToVerify.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		EasyMock.expect(driver.verify(deviceToVerify)).andReturn(AccessVerificationStatus.NOANSWER);
		
		EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
		
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null);
		
		PowerMock.replayAll();
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		// NOANSWER is expected unchanged in the response, together with the verified device.
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.NOANSWER, deviceToVerify);
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}
	
	// When no gateway client with id 1 belongs to user 1, the service stops after that lookup. No
	// device, description, driver or connection call is recorded, so any further call would fail
	// the test. The response is FAILED with a null device.
	@Test 
	public void testVerifyDiscoveredLanDeviceFailedNoSuchGC() throws Exception {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(null);
		authUtils.ensureLoggedIn();
		// ensureLoggedIn is recorded here without expectLastCall, which EasyMock treats as exactly
		// one call.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		PowerMock.replayAll();
		DeviceVerificationResponse response = lanDeviceService.verifyDiscoveredLanDevice(1, "00:02:D1:06:CD:80", "192.168.21.138", 1);
		DeviceVerificationResponse expectedResponse = new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.FAILED, null);
		PowerMock.verifyAll();
		
		Assert.assertEquals(expectedResponse, response);
	}

	// Calls getLanDevices(null, "camera") for user 1, who owns two cameras on different gateway
	// clients and has nothing shared. For each device the service gets a driver, reads the
	// firmware state and the connection-check URL, requests video stream parameters with true, and
	// reads the product type. The MAX_DEVICE_COUNT user feature "3" becomes the Integer 3 in the
	// response, beside the ICE parameters.
	@Test
	public void testGetRegistredLanDevicesWithDeviceLimit() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		// The product entity has an empty feature set, which maps to a DeviceProduct with an empty
		// feature map. The product type on the DTO comes from getDeviceProductType, not from the
		// entity.
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());

		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity(1, "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity = new LanDeviceEntity();
		foundLanDeviceEntity.setLanDeviceId(1);
		foundLanDeviceEntity.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity.setDescription("Vivotek camea in office");
		foundLanDeviceEntity.setLocation("Room No. 106");
		foundLanDeviceEntity.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity.setIpAddress("192.168.21.138");
		foundLanDeviceEntity.setPort(80);
		foundLanDeviceEntity.setUsername("root");
		foundLanDeviceEntity.setPass("rootPass");
		foundLanDeviceEntity.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity.setGatewayClient(gatewayClientEntity);
		foundLanDeviceEntity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity.setUser(null);
		foundLanDeviceEntity.setDeleted(false);
		// Configuration status is OK here and MANUAL on the second device, so the test checks that
		// the status is copied for each device and not taken from some shared value.
		foundLanDeviceEntity.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);		
		foundLanDeviceEntity.setProduct(productEntity);

		foundLanDeviceEntities.add(foundLanDeviceEntity);
		GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
		// The factory is matched on the entity itself, so the service must pass the same entity it
		// received from the DAO. The URL returned by getConnCheckUrl ends up on the converted
		// LanDevice as connCheckUrl.
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity)).andReturn(driver1);
		EasyMock.expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity)).andReturn(true);
		EasyMock.expect(driver1.getConnCheckUrl()).andReturn("/driver1");
		// Video stream parameters are requested by device id with true for each device. An OK
		// response is enough here, and nothing from it is expected on the converted device.
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(2, "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", activationDate, false);
		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);

		foundLanDeviceEntities.add(foundLanDeviceEntity2);
		GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(driver2);
		EasyMock.expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		EasyMock.expect(driver2.getConnCheckUrl()).andReturn("/driver2");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		// The device limit is read as a string user feature and parsed, so "3" turns into the
		// number 3 in the response.
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn("3");

		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();

		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient(1, "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", activationDate, false);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		// The DTO product expected for each device has the entity's id, name and code, the type
		// BASIC from the mocked getDeviceProductType, and an empty feature map.
		deviceProduct.setFeatures(new HashMap<>());

		// The expected LanDevice spells out everything the conversion must produce. Every
		// capability flag is false for this description, recording is false, firmwareUpToDate
		// comes from the driver, the parameter list is empty, and the product has been converted.
		LanDevice foundLanDevice = new LanDevice();
		foundLanDevice.setLanDeviceId(1);
		foundLanDevice.setName("TC5633-TCSW-0100h");
		foundLanDevice.setDescription("Vivotek camea in office");
		foundLanDevice.setLocation("Room No. 106");
		foundLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice.setMac("00:02:D1:06:CD:80");
		foundLanDevice.setIpAddress("192.168.21.138");
		foundLanDevice.setPort(80);
		foundLanDevice.setUser("root");
		foundLanDevice.setPass("rootPass");
		foundLanDevice.setVersion("TC5633-TCSW-0100h");
		foundLanDevice.setGatewayClient(gatewayClient);
		foundLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice.setRecording(false);
		foundLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);		
		foundLanDevice.setDeleted(false);
		foundLanDevice.setHasHome(false);
		foundLanDevice.setHasPan(false);
		foundLanDevice.setHasTilt(false);
		foundLanDevice.setHasZoom(false);
		foundLanDevice.setHasIllumination(false);
		foundLanDevice.setHasMotionDetection(false);
		foundLanDevice.setHasLedControl(false);
		foundLanDevice.setHasPrivacyButtonControl(false);		
		foundLanDevice.setHasAudioDetection(false);
		foundLanDevice.setNeedsRestartAfterNetworkChanges(false);
		// True here because driver1.isFirmwareUpToDate was mocked to return true for this entity.
		foundLanDevice.setFirmwareUpToDate(true);
		foundLanDevice.setConnCheckUrl("/driver1");	
		foundLanDevice.setLanDeviceParams(new ArrayList<>());
		foundLanDevice.setProduct(deviceProduct);	

		expectedDevices.add(foundLanDevice);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2, "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", activationDate, false);
		LanDevice foundLanDevice2 = new LanDevice();
		foundLanDevice2.setLanDeviceId(2);
		foundLanDevice2.setName("TC5633-TCSW-0100g");
		foundLanDevice2.setDescription("Vivotek camea in office");
		foundLanDevice2.setLocation("Room No. 106");
		foundLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice2.setMac("00:02:D1:06:CD:81");
		foundLanDevice2.setIpAddress("192.168.21.139");
		foundLanDevice2.setPort(80);
		foundLanDevice2.setUser("root");
		foundLanDevice2.setPass("rootPass");
		foundLanDevice2.setVersion("TC5633-TCSW-0100g");
		foundLanDevice2.setGatewayClient(gatewayClient2);
		foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice2.setRecording(false);
		foundLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);		
		foundLanDevice2.setDeleted(false);
		foundLanDevice2.setHasHome(false);
		foundLanDevice2.setHasPan(false);
		foundLanDevice2.setHasTilt(false);
		foundLanDevice2.setHasZoom(false);
		foundLanDevice2.setHasIllumination(false);
		foundLanDevice2.setHasMotionDetection(false);
		foundLanDevice2.setHasLedControl(false);
		foundLanDevice2.setHasPrivacyButtonControl(false);
		foundLanDevice2.setHasAudioDetection(false);
		foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice2.setFirmwareUpToDate(true);
		foundLanDevice2.setConnCheckUrl("/driver2");	
		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		foundLanDevice2.setProduct(deviceProduct);	

		expectedDevices.add(foundLanDevice2);

		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();

		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(3, "00:00:00:00:00:00",
				"00:00:00:00:00:00", "00:00:00:00:00:00", activationDate, false);
		LanDevice sharedLanDevice = new LanDevice();
		sharedLanDevice.setLanDeviceId(3);
		sharedLanDevice.setName("TC5633-TCSW-0100g");
		sharedLanDevice.setDescription("Vivotek camea in office");
		sharedLanDevice.setLocation("Room No. 106");
		sharedLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		sharedLanDevice.setMac("00:02:D1:06:CD:81");
		sharedLanDevice.setIpAddress("192.168.21.139");
		sharedLanDevice.setPort(80);
		sharedLanDevice.setUser("root");
		sharedLanDevice.setPass("rootPass");
		sharedLanDevice.setVersion("TC5633-TCSW-0100g");
		sharedLanDevice.setGatewayClient(sharedGatewayClient);
		sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		sharedLanDevice.setRecording(false);
		sharedLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);		
		sharedLanDevice.setDeleted(false);
		sharedLanDevice.setHasHome(false);
		sharedLanDevice.setHasPan(false);
		sharedLanDevice.setHasTilt(false);
		sharedLanDevice.setHasZoom(false);
		sharedLanDevice.setHasIllumination(false);
		sharedLanDevice.setHasMotionDetection(false);
		sharedLanDevice.setHasLedControl(false);
		sharedLanDevice.setHasPrivacyButtonControl(false);
		sharedLanDevice.setHasAudioDetection(false);
		sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
		sharedLanDevice.setFirmwareUpToDate(true);
		sharedLanDevice.setConnCheckUrl("/driver2");	
		sharedLanDevice.setLanDeviceParams(new ArrayList<>());
		sharedLanDevice.setProduct(deviceProduct);	

		expectedSharedDevices.add(sharedLanDevice);

		// ensureLoggedIn is recorded once, so getLanDevices must check the session only once even
		// though it does work for each device.
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		// getCurrentUserId must be called exactly four times. A change that caches the id or asks
		// for it once per device would break this expectation even if the result stayed the same.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(4);
		// Owned devices are queried with deleted false and with the type string "camera", which is
		// the second argument of getLanDevices.
		EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(1, false, "camera")).andReturn(
				foundLanDeviceEntities);
		// Shared devices are queried for the same user and type. The empty list means no shared
		// device goes through the driver or product calls.
		EasyMock.expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, "camera")).andReturn(new ArrayList<LanDeviceEntity>());
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);
		// getDeviceProductType is asked once per owned device, by device id, and its BASIC answer
		// becomes the type of each converted product.
		EasyMock.expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		// ICE parameters are fetched once per call and placed in the response unchanged.
		// prepareIceParameters builds a fresh but equal object for both the mock answer and the
		// expectation.
		EasyMock.expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		PowerMock.replayAll();
		// The first argument is null, and the second restricts the device type that both DAO
		// queries filter on.
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, expectedDevices,
				expectedSharedDevices, 3, prepareIceParameters());
		PowerMock.verifyAll();

		Assert.assertEquals(expectedResponse, response);

	}

	// Builds ICE parameters with STUN and TURN addresses and ports, a set of seven gateway client
	// ids and a log configuration. Each call returns a new object, so comparisons rely on the
	// equality of ICEParameters and its parts, not on identity.
	private ICEParameters prepareIceParameters() {
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		ICEParameters iceParameters = new ICEParameters();
		iceParameters.setParams(iceParams);
		// The gateway client id set is part of the compared value, so the mock answer and the
		// expected response must list the same ids.
		Set<Integer> gcIds = new HashSet<Integer>();
		gcIds.add(1);
		gcIds.add(3);
		gcIds.add(8);
		gcIds.add(9);
		gcIds.add(10);
		gcIds.add(11);
		gcIds.add(12);
		iceParameters.setGcIds(gcIds);
		LogConfiguration logConf = new LogConfiguration();
		logConf.setConf("test log conf");
		logConf.setUrl("http://192.168.21.105:8080/RESTServer/debuglog");
		iceParameters.setLogConf(logConf);
		return iceParameters;
	}

	// Repeats the device-limit case, but each driver reports its own connection-check URL
	// (/device1 and /device2). Both expected devices keep recording false. The test shows that
	// each converted device takes its URL from its own driver rather than from a shared value.
	@Test 
	public void testGetRegistredLanDevicesWithDeviceLimitWithoutVideoRecording()
			throws Exception {
		// given
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());
		Date activationDate = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(1),
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				activationDate, false);
		LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
		foundLanDeviceEntity1.setLanDeviceId(1);
		foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setDescription("Vivotek camea in office");
		foundLanDeviceEntity1.setLocation("Room No. 106");
		foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity1.setIpAddress("192.168.21.138");
		foundLanDeviceEntity1.setPort(80);
		foundLanDeviceEntity1.setUsername("root");
		foundLanDeviceEntity1.setPass("rootPass");
		foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
		foundLanDeviceEntity1
				.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);


		foundLanDeviceEntities.add(foundLanDeviceEntity1);
		GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(
				driver1);
		EasyMock.expect(driver1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(
				true);
		// This URL must appear on the first expected device, so a mix-up between the drivers of
		// the two devices would show in the equality check.
		EasyMock.expect(driver1.getConnCheckUrl()).andReturn("/device1");
		EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(
				VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(Integer.valueOf(2),
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				activationDate, false);
		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2
				.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDeviceEntity2.setProduct(productEntity);



		foundLanDeviceEntities.add(foundLanDeviceEntity2);
		GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(
				driver2);
		EasyMock.expect(driver2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(
				true);
		EasyMock.expect(driver2.getConnCheckUrl()).andReturn("/device2");

		EasyMock.expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(
				VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		// The limit feature again returns "3", which is parsed into the Integer 3 in the expected
		// response.
		EasyMock.expect(
				productManagementService
						.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT))
				.andReturn("3");

		List<LanDevice> expectedDevices = new ArrayList<LanDevice>();
		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(1), "00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", "00:1A:B6:00:0B:B5",
				activationDate, false);

		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());

		LanDevice foundLanDevice1 = new LanDevice();
		foundLanDevice1.setLanDeviceId(1);
		foundLanDevice1.setName("TC5633-TCSW-0100h");
		foundLanDevice1.setDescription("Vivotek camea in office");
		foundLanDevice1.setLocation("Room No. 106");
		foundLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice1.setMac("00:02:D1:06:CD:80");
		foundLanDevice1.setIpAddress("192.168.21.138");
		foundLanDevice1.setPort(80);
		foundLanDevice1.setUser("root");
		foundLanDevice1.setPass("rootPass");
		foundLanDevice1.setVersion("TC5633-TCSW-0100h");
		foundLanDevice1.setGatewayClient(gatewayClient1);
		foundLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice1.setRecording(false);
		foundLanDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDevice1.setDeleted(false);	
		foundLanDevice1.setHasHome(false);
		foundLanDevice1.setHasPan(false);
		foundLanDevice1.setHasTilt(false);
		foundLanDevice1.setHasZoom(false);
		foundLanDevice1.setHasIllumination(false);
		foundLanDevice1.setHasMotionDetection(false);
		foundLanDevice1.setHasLedControl(false);
		foundLanDevice1.setHasPrivacyButtonControl(false);
		foundLanDevice1.setHasAudioDetection(false);
		foundLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice1.setFirmwareUpToDate(true);
		foundLanDevice1.setConnCheckUrl("/device1");
		foundLanDevice1.setLanDeviceParams(new ArrayList<>());
		foundLanDevice1.setProduct(deviceProduct);

		expectedDevices.add(foundLanDevice1);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(2), "00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", "00:1A:B6:00:0B:B6",
				activationDate, false);

		LanDevice foundLanDevice2 = new LanDevice();
		foundLanDevice2.setLanDeviceId(2);
		foundLanDevice2.setName("TC5633-TCSW-0100g");
		foundLanDevice2.setDescription("Vivotek camea in office");
		foundLanDevice2.setLocation("Room No. 106");
		foundLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDevice2.setMac("00:02:D1:06:CD:81");
		foundLanDevice2.setIpAddress("192.168.21.139");
		foundLanDevice2.setPort(80);
		foundLanDevice2.setUser("root");
		foundLanDevice2.setPass("rootPass");
		foundLanDevice2.setVersion("TC5633-TCSW-0100g");
		foundLanDevice2.setGatewayClient(gatewayClient2);
		foundLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		foundLanDevice2.setRecording(false);
		foundLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		foundLanDevice2.setDeleted(false);
		foundLanDevice2.setHasHome(false);
		foundLanDevice2.setHasPan(false);
		foundLanDevice2.setHasTilt(false);
		foundLanDevice2.setHasZoom(false);
		foundLanDevice2.setHasIllumination(false);
		foundLanDevice2.setHasMotionDetection(false);
		foundLanDevice2.setHasLedControl(false);
		foundLanDevice2.setHasPrivacyButtonControl(false);
		foundLanDevice2.setHasAudioDetection(false);
		foundLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		foundLanDevice2.setFirmwareUpToDate(true);
		foundLanDevice2.setConnCheckUrl("/device2");
		foundLanDevice2.setLanDeviceParams(new ArrayList<>());
		foundLanDevice2.setProduct(deviceProduct);

		expectedDevices.add(foundLanDevice2);

		List<LanDevice> expectedSharedDevices = new ArrayList<LanDevice>();

		GatewayClient sharedGatewayClient = TestDataUtils.prepareGatewaClient(
				Integer.valueOf(3), "00:00:00:00:00:00",
				"00:00:00:00:00:00", "00:00:00:00:00:00",
				activationDate, false);

		LanDevice sharedLanDevice = new LanDevice();
		sharedLanDevice.setLanDeviceId(3);
		sharedLanDevice.setName("TC5633-TCSW-0100g");
		sharedLanDevice.setDescription("Vivotek camea in office");
		sharedLanDevice.setLocation("Room No. 106");
		sharedLanDevice.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		sharedLanDevice.setMac("00:02:D1:06:CD:81");
		sharedLanDevice.setIpAddress("192.168.21.139");
		sharedLanDevice.setPort(80);
		sharedLanDevice.setUser("root");
		sharedLanDevice.setPass("rootPass");
		sharedLanDevice.setVersion("TC5633-TCSW-0100g");
		sharedLanDevice.setGatewayClient(sharedGatewayClient);
		sharedLanDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		sharedLanDevice.setRecording(false);
		sharedLanDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		sharedLanDevice.setDeleted(false);
		sharedLanDevice.setHasHome(false);
		sharedLanDevice.setHasPan(false);
		sharedLanDevice.setHasTilt(false);
		sharedLanDevice.setHasZoom(false);
		sharedLanDevice.setHasIllumination(false);
		sharedLanDevice.setHasMotionDetection(false);
		sharedLanDevice.setHasLedControl(false);
		sharedLanDevice.setHasPrivacyButtonControl(false);
		sharedLanDevice.setHasAudioDetection(false);
		sharedLanDevice.setNeedsRestartAfterNetworkChanges(false);
		sharedLanDevice.setFirmwareUpToDate(true);
		sharedLanDevice.setConnCheckUrl("/driver2");
		sharedLanDevice.setLanDeviceParams(new ArrayList<>());
		sharedLanDevice.setProduct(deviceProduct);

		expectedSharedDevices.add(sharedLanDevice);


		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();

		// Exactly four user id lookups are expected, matching the previous test, because the
		// service logic is the same and only the driver answers differ.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(4);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByUserId(Integer.valueOf(1), false, "camera")).andReturn(foundLanDeviceEntities);
		EasyMock.expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, "camera")).andReturn(new ArrayList<LanDeviceEntity>());
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);
		EasyMock.expect(productManagementService.getDeviceProductType(Integer.valueOf(1))).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(productManagementService.getDeviceProductType(Integer.valueOf(2))).andReturn(DeviceProduct.DeviceProductType.BASIC);
		EasyMock.expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());
		PowerMock.replayAll();

		// when
		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		// The expected response takes the owned list, the shared list, the limit 3 and a fresh
		// copy of the ICE parameters, in the order of the constructor arguments.
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(
				GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, 
				expectedDevices, 
				expectedSharedDevices,
				Integer.valueOf(3),
				prepareIceParameters());
		// then
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}

	// A null MAX_DEVICE_COUNT feature is passed on as a null limit in the response, not replaced
	// by a default number. The device list is built exactly as in the limited case.
	@Test
	public void testGetRegistredLanDevicesWithoutDeviceLimit() throws Exception {
		List<LanDeviceEntity> foundLanDeviceEntities = new ArrayList<LanDeviceEntity>();
		ProductEntity productEntity = new ProductEntity();
		productEntity.setProductId(1);
		productEntity.setName("productName");
		productEntity.setCode("productCode");
		productEntity.setProductfeatures(new HashSet<>());

		Date dt = Utils.constructDate(2011, 3, 24, 8, 12, 15);
		GatewayClientEntity gatewayClientEntity1 = TestDataUtils.prepareGatewaClientEntity(1,
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", 
				dt,
				false
				);
		LanDeviceEntity foundLanDeviceEntity1 = new LanDeviceEntity();
		foundLanDeviceEntity1.setLanDeviceId(1);
		foundLanDeviceEntity1.setName("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setDescription("Vivotek camea in office");
		foundLanDeviceEntity1.setLocation("Room No. 106");
		foundLanDeviceEntity1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity1.setMac("00:02:D1:06:CD:80");
		foundLanDeviceEntity1.setIpAddress("192.168.21.138");
		foundLanDeviceEntity1.setPort(80);
		foundLanDeviceEntity1.setUsername("root");
		foundLanDeviceEntity1.setPass("rootPass");
		foundLanDeviceEntity1.setVersion("TC5633-TCSW-0100h");
		foundLanDeviceEntity1.setGatewayClient(gatewayClientEntity1);
		foundLanDeviceEntity1.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity1.setUser(null);
		foundLanDeviceEntity1.setDeleted(false);
		foundLanDeviceEntity1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		foundLanDeviceEntity1.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity1);

		GenericLanDevice ldd1 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity1)).andReturn(ldd1);
		expect(ldd1.isFirmwareUpToDate(foundLanDeviceEntity1)).andReturn(true);
		expect(ldd1.getConnCheckUrl()).andReturn("/device1");
		expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		GatewayClientEntity gatewayClientEntity2 = TestDataUtils.prepareGatewaClientEntity(2,
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", 
				dt,
				false
				);
		LanDeviceEntity foundLanDeviceEntity2 = new LanDeviceEntity();
		foundLanDeviceEntity2.setLanDeviceId(2);
		foundLanDeviceEntity2.setName("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setDescription("Vivotek camea in office");
		foundLanDeviceEntity2.setLocation("Room No. 106");
		foundLanDeviceEntity2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		foundLanDeviceEntity2.setMac("00:02:D1:06:CD:81");
		foundLanDeviceEntity2.setIpAddress("192.168.21.139");
		foundLanDeviceEntity2.setPort(80);
		foundLanDeviceEntity2.setUsername("root");
		foundLanDeviceEntity2.setPass("rootPass");
		foundLanDeviceEntity2.setVersion("TC5633-TCSW-0100g");
		foundLanDeviceEntity2.setGatewayClient(gatewayClientEntity2);
		foundLanDeviceEntity2.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
		foundLanDeviceEntity2.setUser(null);
		foundLanDeviceEntity2.setDeleted(false);
		foundLanDeviceEntity2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		// Device 1 has no parameter list set and device 2 has an empty one, and both expected
		// LanDevices carry an empty list. This fixes that the two cases convert the same way.
		foundLanDeviceEntity2.setLanDeviceParams(new ArrayList<>());
		foundLanDeviceEntity2.setProduct(productEntity);
		foundLanDeviceEntities.add(foundLanDeviceEntity2);

		GenericLanDevice ldd2 = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(foundLanDeviceEntity2)).andReturn(ldd2);
		expect(ldd2.isFirmwareUpToDate(foundLanDeviceEntity2)).andReturn(true);
		expect(ldd2.getConnCheckUrl()).andReturn("/device2");
		expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

		// A missing feature value is modelled as null. The service must not try to parse it, or
		// the call would fail before building the response.
		expect(productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT)).andReturn(null);

		List<LanDevice> servicedLanDevices = new ArrayList<LanDevice>();

		GatewayClient gatewayClient1 = TestDataUtils.prepareGatewaClient(1,
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5",
				"00:1A:B6:00:0B:B5", 
				dt,
				false
				);
		DeviceProduct deviceProduct = new DeviceProduct();
		deviceProduct.setProductId(1);
		deviceProduct.setName("productName");
		deviceProduct.setCode("productCode");
		deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
		deviceProduct.setFeatures(new HashMap<>());

		LanDevice servicedLanDevice1 = new LanDevice();
		servicedLanDevice1.setLanDeviceId(1);
		servicedLanDevice1.setName("TC5633-TCSW-0100h");
		servicedLanDevice1.setDescription("Vivotek camea in office");
		servicedLanDevice1.setLocation("Room No. 106");
		servicedLanDevice1.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		servicedLanDevice1.setMac("00:02:D1:06:CD:80");
		servicedLanDevice1.setIpAddress("192.168.21.138");
		servicedLanDevice1.setPort(80);
		servicedLanDevice1.setUser("root");
		servicedLanDevice1.setPass("rootPass");
		servicedLanDevice1.setVersion("TC5633-TCSW-0100h");
		servicedLanDevice1.setGatewayClient(gatewayClient1);
		servicedLanDevice1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		servicedLanDevice1.setRecording(false);
		servicedLanDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		servicedLanDevice1.setDeleted(false);
		servicedLanDevice1.setHasHome(false);
		servicedLanDevice1.setHasPan(false);
		servicedLanDevice1.setHasTilt(false);
		servicedLanDevice1.setHasZoom(false);
		servicedLanDevice1.setHasIllumination(false);
		servicedLanDevice1.setHasMotionDetection(false);
		servicedLanDevice1.setHasLedControl(false);
		servicedLanDevice1.setHasPrivacyButtonControl(false);
		servicedLanDevice1.setHasAudioDetection(false);
		servicedLanDevice1.setNeedsRestartAfterNetworkChanges(false);
		servicedLanDevice1.setFirmwareUpToDate(true);
		servicedLanDevice1.setConnCheckUrl("/device1");
		servicedLanDevice1.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice1.setProduct(deviceProduct);
		servicedLanDevices.add(servicedLanDevice1);

		GatewayClient gatewayClient2 = TestDataUtils.prepareGatewaClient(2,
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6",
				"00:1A:B6:00:0B:B6", 
				dt,
				false
				);
		LanDevice servicedLanDevice2 = new LanDevice();
		servicedLanDevice2.setLanDeviceId(2);
		servicedLanDevice2.setName("TC5633-TCSW-0100g");
		servicedLanDevice2.setDescription("Vivotek camea in office");
		servicedLanDevice2.setLocation("Room No. 106");
		servicedLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		servicedLanDevice2.setMac("00:02:D1:06:CD:81");
		servicedLanDevice2.setIpAddress("192.168.21.139");
		servicedLanDevice2.setPort(80);
		servicedLanDevice2.setUser("root");
		servicedLanDevice2.setPass("rootPass");
		servicedLanDevice2.setVersion("TC5633-TCSW-0100g");
		servicedLanDevice2.setGatewayClient(gatewayClient2);
		servicedLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		servicedLanDevice2.setRecording(false);
		servicedLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		servicedLanDevice2.setDeleted(false);
		servicedLanDevice2.setHasHome(false);
		servicedLanDevice2.setHasPan(false);
		servicedLanDevice2.setHasTilt(false);
		servicedLanDevice2.setHasZoom(false);
		servicedLanDevice2.setHasIllumination(false);
		servicedLanDevice2.setHasMotionDetection(false);
		servicedLanDevice2.setHasLedControl(false);
		servicedLanDevice2.setHasPrivacyButtonControl(false);
		servicedLanDevice2.setHasAudioDetection(false);
		servicedLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		servicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice2.setFirmwareUpToDate(true);
		servicedLanDevice2.setConnCheckUrl("/device2");
		servicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		servicedLanDevice2.setProduct(deviceProduct);
		servicedLanDevices.add(servicedLanDevice2);

		List<LanDevice> servicedCsLanDevices = new ArrayList<LanDevice>();

		GatewayClient csGatewayClient2 = TestDataUtils.prepareGatewaClient(3,
				"00:00:00:00:00:00",
				"00:00:00:00:00:00",
				"00:00:00:00:00:00", 
				dt,
				false
				);
		LanDevice csServicedLanDevice2 = new LanDevice();
		csServicedLanDevice2.setLanDeviceId(3);
		csServicedLanDevice2.setName("TC5633-TCSW-0100g");
		csServicedLanDevice2.setDescription("Vivotek camea in office");
		csServicedLanDevice2.setLocation("Room No. 106");
		csServicedLanDevice2.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		csServicedLanDevice2.setMac("00:02:D1:06:CD:81");
		csServicedLanDevice2.setIpAddress("192.168.21.139");
		csServicedLanDevice2.setPort(80);
		csServicedLanDevice2.setUser("root");
		csServicedLanDevice2.setPass("rootPass");
		csServicedLanDevice2.setVersion("TC5633-TCSW-0100g");
		csServicedLanDevice2.setGatewayClient(csGatewayClient2);
		csServicedLanDevice2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
		csServicedLanDevice2.setRecording(false);
		csServicedLanDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
		csServicedLanDevice2.setDeleted(false);
		csServicedLanDevice2.setHasHome(false);
		csServicedLanDevice2.setHasPan(false);
		csServicedLanDevice2.setHasTilt(false);
		csServicedLanDevice2.setHasZoom(false);
		csServicedLanDevice2.setHasIllumination(false);
		csServicedLanDevice2.setHasMotionDetection(false);
		csServicedLanDevice2.setHasLedControl(false);
		csServicedLanDevice2.setHasPrivacyButtonControl(false);
		csServicedLanDevice2.setHasAudioDetection(false);
		csServicedLanDevice2.setNeedsRestartAfterNetworkChanges(false);
		csServicedLanDevice2.setFirmwareUpToDate(true);
		csServicedLanDevice2.setConnCheckUrl("/driver2");
		csServicedLanDevice2.setLanDeviceParams(new ArrayList<>());
		csServicedLanDevice2.setProduct(deviceProduct);
		servicedCsLanDevices.add(csServicedLanDevice2);

		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1).times(4);
		expect(lanDeviceDAO.findLanDevicesByUserId(1, false, "camera")).andReturn(foundLanDeviceEntities);
		expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, "camera")).andReturn(new ArrayList<LanDeviceEntity>());

		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B6")).andReturn(null).times(2);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
		expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);

		expect(videoStreamService.getICEParameters()).andReturn(prepareIceParameters());

		replayAll();

		GetLanDevicesResponse response = lanDeviceService.getLanDevices(null, "camera");
		// The fourth constructor argument is the device limit, null here, so the response must not
		// invent a limit when the feature is missing.
		GetLanDevicesResponse expectedResponse = new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS, servicedLanDevices, servicedCsLanDevices, null, prepareIceParameters());

		verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

	// removeLanDevice looks the device up by id and current user. With no match it logs a DELETE
	// event with null MAC and IP, status FAILED and a message that names the requested id, then
	// returns FAILED without any other DAO call.
	@Test
	public void testRemoveLanDeviceFailedNoDeviceFound() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		// Event-log calls return void, so they are recorded by calling them in record state. Every
		// argument, including the message text, must match exactly.
		eventlogService.registerEventlog(LDEventType.DELETE, null, null, "FAILED", "Not found lan device with lanDeviceId=1.");

		replayAll();

		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		// A RemoveResponse holding only the FAILED status is expected, so the service must attach
		// nothing else to it.
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);

		verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

	// The device is found on a gateway client of device type 0. The service reads the
	// LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES parameter, lists the gateway client's devices that
	// are not deleted (none here), then marks the device and its events deleted with a deletion
	// date and saves it. A null from updateLanDevice means the save failed, so the service logs
	// ERROR with a fixed message and returns ERROR.
	@Test
	public void testRemoveLanDeviceFailedUpdateData() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// The stored entity starts with events that are not deleted. The entity the update expects
		// has them marked deleted, which is how the test checks that removal carries the flag over
		// to the device's events.
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)).andReturn("00:1A:B7");
		// The gateway client's device list is read with the flag false. An empty list leaves the
		// type 0 gateway client untouched, and no gateway-client call is recorded.
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(new ArrayList<LanDeviceEntity>());
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		// expectNew intercepts the `new Date()` call inside LanDeviceServiceImpl, which
		// @PrepareForTest allows, and returns this fixed time. The expected entity can therefore
		// carry an exact deletion date.
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		// The expected argument has deleted true, the fixed deletion date and events marked
		// deleted. It is matched by equality against the entity the service changed.
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(null);
		// On failure the event log gets the device's MAC and IP, status ERROR and the database
		// message, so the event names the device even though the removal did not take effect.
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "ERROR", "Lan device has not been updated in database.");

		replayAll();

		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);

		verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

	// Same steps as the failed update, but the DAO returns the saved entity. The service then logs
	// DELETE OK with the device's MAC and IP and a null message, and returns OK. The gateway
	// client has device type 0, so no gateway-client clean-up call is recorded.
	@Test
	public void testRemoveRegularLanDeviceSuccesful() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)).andReturn("00:1A:B7");
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(new ArrayList<LanDeviceEntity>());
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(0);
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		// A non-null result from updateLanDevice is what the service treats as success.
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(updatedLanDeviceEntity1);
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);

		replayAll();

		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);

		verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

	// When the gateway client has device type 16 and an owner, removal does more. It counts the
	// user's remaining devices on that gateway client that are not deleted. Because the count is
	// 0, it saves the gateway client in a transaction, tells the connector to mark the gateway
	// serial unregistered, and marks the gateway client deleted on the entity that is finally
	// saved. In the type 0 tests none of these calls is recorded.
	@Test
	public void testRemoveComboLanDeviceSuccesful() throws Exception {
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity updatedLanDeviceEntity = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity.getGatewayClient().setDeviceType(16);
		updatedLanDeviceEntity.getGatewayClient().setUser(TestDataUtils.prepareUserEntity());
		updatedLanDeviceEntity.setEvents(prepareEvents(false));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(updatedLanDeviceEntity);
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES)).andReturn("00:1A:B7");
		expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(new ArrayList<LanDeviceEntity>());
		// The count is taken per user id and gateway client id. A count above zero would be the
		// case where other devices still use the gateway client, and this test records only the
		// zero case.
		expect(lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(1, 1)).andReturn(0L);
		expect(gatewayClientDAO.updateGatewayClientWithTransaction(updatedLanDeviceEntity.getGatewayClient())).andReturn(updatedLanDeviceEntity.getGatewayClient());
		// The connector is injected here rather than in setUp because only this path uses it. It
		// is created with PowerMock so that replayAll and verifyAll include it.
		Connector connector = PowerMock.createMock(Connector.class);
		lanDeviceService.setConnector(connector);
		// setRegistered is called with the gateway serial and false. Its return value is not used,
		// so null is enough.
		expect(connector.setRegistered("00:1A:B6:00:0B:B5", false)).andReturn(null);
		LanDeviceEntity updatedLanDeviceEntity1 = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		updatedLanDeviceEntity1.setEvents(prepareEvents(true));
		updatedLanDeviceEntity1.getGatewayClient().setDeviceType(16);
		updatedLanDeviceEntity1.getGatewayClient().setUser(TestDataUtils.prepareUserEntity());
		updatedLanDeviceEntity1.setDeleted(true);
		Date dt = Utils.constructDate(2011, 5, 27, 7, 32, 14);
		expectNew(Date.class).andReturn(dt);
		updatedLanDeviceEntity1.setDeletedDate(dt);
		// The gateway client's deleted flag must be set on the entity that is saved as part of the
		// device update.
		updatedLanDeviceEntity1.getGatewayClient().setDeleted(true);
		expect(lanDeviceDAO.updateLanDevice(updatedLanDeviceEntity1)).andReturn(updatedLanDeviceEntity1);
		eventlogService.registerEventlog(LDEventType.DELETE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);

		replayAll();

		RemoveResponse response = lanDeviceService.removeLanDevice(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);

		verifyAll();

		Assert.assertEquals(expectedResponse, response);
	}

    // Builds a set of events that all carry the given deleted flag. It is used for the stored
    // state (false) and for the expected state after removal (true). Two of the three events share
    // id 1, so the size of the set depends on how EventEntity defines equality.
    private Set<EventEntity> prepareEvents(boolean deleted) {
        Set<EventEntity> events = new HashSet<EventEntity>();
        EventEntity e1 = new EventEntity();
        e1.setEventId(1);
        e1.setDeleted(deleted);
        events.add(e1);
        EventEntity e2 = new EventEntity();
        e2.setEventId(2);
        e2.setDeleted(deleted);
        events.add(e2);
        EventEntity e3 = new EventEntity();
        e3.setEventId(1);
        e3.setDeleted(deleted);
        events.add(e3);
        return events;
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testAddLanDevice() throws Exception {

        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expectLastCall().times(3);

        UserEntity user = TestDataUtils.prepareUserEntity();

        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(null);
        GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
        EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(gatewayClient);

        PasswordGenerator passwordGenerator = (PasswordGenerator)PowerMock.createMock(PasswordGenerator.class);
        lanDeviceService.setPasswordGenerator(passwordGenerator);
        // Two passwords of length 10 are generated in order. The first becomes the device password
        // and the second the viewer_pass parameter, as the expected entities below show.
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("123");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("321");

        LanDevice newDevice = new LanDevice();
        newDevice.setLanDeviceId(null);
        newDevice.setMac("00:02:D1:06:CD:80");
        newDevice.setIpAddress("192.168.21.138");
        newDevice.setGatewayClient(TestDataUtils.prepareGatewaClient());
        newDevice.setDeviceDesc(TestDataUtils.prepareDeviceDesc());

        LanDeviceEntity newLanDeviceEntity = new LanDeviceEntity();
        newLanDeviceEntity.setLanDeviceId(null);
        newLanDeviceEntity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        newLanDeviceEntity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        newLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntity.setIpAddress("192.168.21.138");
        newLanDeviceEntity.setUsername("root");
        newLanDeviceEntity.setPass("123");
        newLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        // The viewer_user value is the device MAC with its colons removed, and both parameters
        // start without a remote value.
        newLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        newLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));

        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 34, 45);
        // Two `new Date()` calls in the service both return this time. It becomes the added date
        // and the dateLastCheckAddress value, formatted as date and time.
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);

        LanDeviceEntity newLanDeviceEntityToSave = new LanDeviceEntity();
        newLanDeviceEntityToSave.setLanDeviceId(null);
        newLanDeviceEntityToSave.setName("Camera #3"); //generated name
        newLanDeviceEntityToSave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        newLanDeviceEntityToSave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        newLanDeviceEntityToSave.setMac("00:02:D1:06:CD:80");
        newLanDeviceEntityToSave.setIpAddress("192.168.21.138");
        newLanDeviceEntityToSave.setUsername("root");
        newLanDeviceEntityToSave.setPass("123");
        newLanDeviceEntityToSave.setAddedDate(addedDate);
        newLanDeviceEntityToSave.setUser(user);
        newLanDeviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        newLanDeviceEntityToSave.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));
        newLanDeviceEntityToSave.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "dateLastCheckAddress", "2011-05-27 07:34:45", "2011-05-27 07:34:45"));

        LanDeviceEntity savedLanDeviceEntity = new LanDeviceEntity();
        savedLanDeviceEntity.setLanDeviceId(1);
        savedLanDeviceEntity.setMac("00:02:D1:06:CD:80");
        savedLanDeviceEntity.setIpAddress("192.168.21.138");
        savedLanDeviceEntity.setUsername("root");
        savedLanDeviceEntity.setPass("123");
        savedLanDeviceEntity.setAddedDate(addedDate);
        newLanDeviceEntityToSave.setUser(user);
        newLanDeviceEntityToSave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        savedLanDeviceEntity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_user", "0002D106CD80", null));
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "viewer_pass", "321", null));
        savedLanDeviceEntity.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(null, "dateLastCheckAddress", "2011-05-27 07:34:45", "2011-05-27 07:34:45"));

        GenericLanDevice driver = (GenericLanDevice)PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriverClassNameByMacPrefix("00:02:D1:06:CD:80")).andReturn("CameraVivotekGeneric");
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        EasyMock.expect(deviceDescDAO.findDeviceDescByDriverclass("CameraVivotekGeneric")).andReturn(TestDataUtils.prepareDeviceDescEntity());
        EasyMock.expect(driver.init(newLanDeviceEntity, null)).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        authUtils.ensureLoggedIn();
        EasyMock.expectLastCall();
        EasyMock.expect(authUtils.getCurrentUser()).andReturn(user);
        // Camera numbering inputs: the highest camera index is 0 and the user has two devices that
        // are not deleted. With these, the saved entity is expected to be named Camera #3.
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn((double)0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(2L);
        DeviceDescEntity deviceDesc = new DeviceDescEntity(newDevice.getDeviceDesc());
        EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(deviceDesc);
        EasyMock.expect(lanDeviceDAO.saveLanDevice(newLanDeviceEntityToSave)).andReturn(savedLanDeviceEntity);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.138", "OK", null);

        PowerMock.replayAll();
        SaveResponse response = lanDeviceService.addLanDevice(newDevice);
        PowerMock.verifyAll();

        Assert.assertEquals(response.status, pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus.SAVED);
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testFindLanDevicesForAllGatewayClients() throws InvalidSessionException {
        throw new Error("Unresolved compilation problems: \n\tgatewayDevice cannot be resolved to a variable\n\tgatewayDevice cannot be resolved to a variable\n");
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testConfigureFoundLanDevices() throws Exception {
        authUtils.ensureLoggedIn();

        // Devices found by the wizard are kept in the session under "found_devices" as a
        // LinkedHashMap. Its insertion order fixes the order in which the service goes through
        // them, and each device is paired with the access status found earlier.
        Map<LanDevice, AccessVerificationStatus> foundDevices = new LinkedHashMap<LanDevice, AccessVerificationStatus>();
        LanDevice dev1 = new LanDevice();
        dev1.setMac("00:02:D1:09:D9:37");
        dev1.setIpAddress("192.168.21.145");
        dev1.setName("TC5633-TCSW-0100g");
        dev1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev1.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev1, AccessVerificationStatus.OK);
        LanDevice dev2 = new LanDevice();
        dev2.setMac("00:02:D1:09:D9:38");
        dev2.setIpAddress("192.168.21.146");
        dev2.setName("TC5633-TCSW-0100h");
        dev2.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev2.setGatewayClient(TestDataUtils.prepareGatewaClient());
        // Devices whose status is not OK, such as NOT_SUPPORTED here and NOACCESS below, have no
        // calls recorded for their MACs, so the service must skip them entirely.
        foundDevices.put(dev2, AccessVerificationStatus.NOT_SUPPORTED);
        LanDevice dev3 = new LanDevice();
        dev3.setMac("00:02:D1:09:D9:39");
        dev3.setIpAddress("192.168.21.147");
        dev3.setName("TC5633-TCSW-0100i");
        dev3.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev3.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev3, AccessVerificationStatus.NOACCESS);
        LanDevice dev4 = new LanDevice();
        dev4.setMac("00:02:D1:09:D9:40");
        dev4.setIpAddress("192.168.21.148");
        dev4.setName("TC5633-TCSW-0100j");
        dev4.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev4.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev4, AccessVerificationStatus.OK);
        LanDevice dev5 = new LanDevice();
        dev5.setMac("00:02:D1:09:D9:41");
        dev5.setIpAddress("192.168.21.149");
        dev5.setName("TC5633-TCSW-0100k");
        dev5.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev5.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev5, AccessVerificationStatus.OK);


        // The session data is read once under "found_devices". The LanDevice keys carry the
        // description and gateway client used for each configuration.
        EasyMock.expect(authUtils.getStoredData("found_devices")).andReturn(
                foundDevices);

        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EasyMock.expectLastCall().times(5);

        EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());

        EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());
        EasyMock.expectLastCall().times(3);

        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:37")).andReturn(null);

        // Each device that is configured gets two generated passwords in turn, a device password
        // and a viewer password, so the order of generate calls across devices matters.
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev1Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev1ViewerPass");
        EasyMock.expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());
        EasyMock.expectLastCall().times(3);

        LanDeviceEntity dev1Entity = new LanDeviceEntity();
        dev1Entity.setName("TC5633-TCSW-0100g");
        dev1Entity.setMac("00:02:D1:09:D9:37");
        dev1Entity.setIpAddress("192.168.21.145");
        dev1Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1Entity.setUsername("root");
        dev1Entity.setPass("dev1Pass");
        dev1Entity.setParam("viewer_user", "0002D109D937");
        dev1Entity.setParam("viewer_pass", "dev1ViewerPass");

        LanDeviceEntity dev1EntitySave = new LanDeviceEntity();
        dev1EntitySave.setLanDeviceId(null);
        dev1EntitySave.setMac("00:02:D1:09:D9:37");
        dev1EntitySave.setIpAddress("192.168.21.145");
        dev1EntitySave.setName("Camera #1");
        dev1EntitySave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySave.setUsername("root");
        dev1EntitySave.setPass("dev1Pass");
        dev1EntitySave.setAddedDate(new Date()); //to-be-ignored
        dev1EntitySave.setUser(TestDataUtils.prepareUserEntity());
        dev1EntitySave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
        dev1EntitySave.setLanDeviceParams(params);
        LanDeviceParamEntity param1 = new LanDeviceParamEntity();
        param1.setName("viewer_user");
        param1.setValue("0002D109D937");
        params.add(param1);
        LanDeviceParamEntity param2 = new LanDeviceParamEntity();
        param2.setName("viewer_pass");
        param2.setValue("dev1ViewerPass");
        params.add(param2);
        LanDeviceParamEntity param3 = new LanDeviceParamEntity();
        param3.setName("dateLastCheckAddress");
        param3.setValue("2011-05-27 07:45:39");
        param3.setRemoteValue("2011-05-27 07:45:39");
        params.add(param3);

        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 45, 39);
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);

        dev1EntitySave.setAddedDate(addedDate);
        LanDeviceEntity dev1EntitySaved = new LanDeviceEntity();
        dev1EntitySaved.setLanDeviceId(1);
        dev1EntitySaved.setMac("00:02:D1:09:D9:37");
        dev1EntitySaved.setIpAddress("192.168.21.145");
        dev1EntitySaved.setName("TC5633-TCSW-0100g");
        dev1EntitySaved.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySaved.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySaved.setAddedDate(addedDate);


        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        // The driver is initialised with the prepared entity and an empty string. The status it
        // returns decides what happens next: OK saves the device, MANUAL sets it aside, and FAILED
        // only logs.
        EasyMock.expect(driver.init(dev1Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.OK);
        EasyMock.expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn((double)0);
        EasyMock.expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0L);
        EasyMock.expect(lanDeviceDAO.saveLanDevice(dev1EntitySave)).andReturn(dev1EntitySaved);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:37", "192.168.21.145", "OK", null);


        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:40")).andReturn(null);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev4Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev4ViewerPass");

        LanDeviceEntity dev4Entity = new LanDeviceEntity();
        dev4Entity.setName("TC5633-TCSW-0100j");
        dev4Entity.setMac("00:02:D1:09:D9:40");
        dev4Entity.setIpAddress("192.168.21.148");
        dev4Entity.setUsername("root");
        dev4Entity.setPass("dev4Pass");
        dev4Entity.setParam("viewer_user", "0002D109D940");
        dev4Entity.setParam("viewer_pass", "dev4ViewerPass");
        dev4Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev4Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        // MANUAL from the driver is logged but not saved. The entity is collected for the
        // "manual_devices" session list.
        EasyMock.expect(driver.init(dev4Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.MANUAL);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:40", "192.168.21.148", "MANUAL", null);


        EasyMock.expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:09:D9:41")).andReturn(null);
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev5Pass");
        EasyMock.expect(passwordGenerator.generate(10)).andReturn("dev5ViewerPass");

        LanDeviceEntity dev5Entity = new LanDeviceEntity();
        dev5Entity.setName("TC5633-TCSW-0100k");
        dev5Entity.setMac("00:02:D1:09:D9:41");
        dev5Entity.setIpAddress("192.168.21.149");
        dev5Entity.setUsername("root");
        dev5Entity.setPass("dev5Pass");
        dev5Entity.setParam("viewer_user", "0002D109D941");
        dev5Entity.setParam("viewer_pass", "dev5ViewerPass");
        dev5Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev5Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());

        EasyMock.expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        // FAILED is logged with that status and the device is neither saved nor kept.
        EasyMock.expect(driver.init(dev5Entity, "")).andReturn(GenericLanDevice.ConfigurationStatus.FAILED);
        eventlogService.registerEventlog(
                LDEventType.CONFIGURE, "00:02:D1:09:D9:41", "192.168.21.149", "FAILED", null);

        // Only the MANUAL device is stored under "manual_devices", and "found_devices" is removed
        // afterwards, so the wizard's found list is used once.
        List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
        manualDevices.add(dev4Entity);
        authUtils.storeData("manual_devices", manualDevices);
        authUtils.removeData("found_devices");

        PowerMock.replayAll();

        ConfigureFoundLanDevicesResult response = lanDeviceService.configureFoundLanDevices();

        // One device of each outcome gives counts of 1 for ok, manual and failed. The
        // NOT_SUPPORTED and NOACCESS devices are not counted.
        ConfigureFoundLanDevicesResult expectedResponse = new ConfigureFoundLanDevicesResult();
        expectedResponse.setFailed(1);
        expectedResponse.setManual(1);
        expectedResponse.setOk(1);

        Assert.assertEquals(expectedResponse, response);

        PowerMock.verifyAll();
    }

    @Ignore("Test for old wizard version")
    @Test
    public void testConfigurePreviouslyDeletedLanDevice() throws Exception {
        authUtils.ensureLoggedIn();

        Map<LanDevice, AccessVerificationStatus> foundDevices = new LinkedHashMap<>();
        LanDevice dev1 = new LanDevice();
        dev1.setLanDeviceId(1);
        dev1.setMac("00:02:D1:06:CD:80");
        dev1.setIpAddress("192.168.21.145");
        dev1.setName("TC5633-TCSW-0100h");
        dev1.setDeviceDesc(TestDataUtils.prepareDeviceDesc());
        dev1.setGatewayClient(TestDataUtils.prepareGatewaClient());
        foundDevices.put(dev1, AccessVerificationStatus.OK);
        expect(authUtils.getStoredData("found_devices")).andReturn(foundDevices);

        expect(authUtils.getCurrentUserId()).andReturn(1);

        expectLastCall().times(3);

        expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());

        expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());

        // The MAC is already stored in a device record built by the fixture. The service reuses
        // that record's id and credentials instead of generating new passwords, since no generate
        // call is recorded.
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByMac("00:02:D1:06:CD:80")).andReturn(foundDevice);

        expect(deviceDescDAO.findDeviceDescById(1)).andReturn(TestDataUtils.prepareDeviceDescEntity());

        LanDeviceEntity dev1Entity = new LanDeviceEntity();
        dev1Entity.setLanDeviceId(1);
        dev1Entity.setName("TC5633-TCSW-0100h");
        dev1Entity.setMac("00:02:D1:06:CD:80");
        dev1Entity.setIpAddress("192.168.21.145");
        dev1Entity.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1Entity.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1Entity.setUsername("root");
        dev1Entity.setPass("rootPass");
        dev1Entity.setPort(null);
        dev1Entity.setVersion(null);
        dev1Entity.setConfigurationStatus(null);
        dev1Entity.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        dev1Entity.getLanDeviceParams().add(createParam(null, "viewer_user", "viewer", "viewer"));
        dev1Entity.getLanDeviceParams().add(createParam(null, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));

        LanDeviceEntity dev1EntitySave = new LanDeviceEntity();
        dev1EntitySave.setLanDeviceId(1);
        dev1EntitySave.setMac("00:02:D1:06:CD:80");
        dev1EntitySave.setIpAddress("192.168.21.145");
        dev1EntitySave.setName("Camera #1");
        dev1EntitySave.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySave.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySave.setUsername("root");
        dev1EntitySave.setPass("rootPass");
        dev1EntitySave.setVersion("TC5633-TCSW-0100h");
        dev1EntitySave.setPort(80);
        dev1EntitySave.setAddedDate(new Date());
        dev1EntitySave.setUser(TestDataUtils.prepareUserEntity());
        dev1EntitySave.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        List<LanDeviceParamEntity> params = new ArrayList<>();
        dev1EntitySave.setLanDeviceParams(params);
        params.add(createParam(null, "viewer_user", "viewer", "viewer"));
        params.add(createParam(null, "viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        Date addedDate = Utils.constructDate(2011, 5, 27, 7, 45, 39);
        params.add(createParam(null, "dateLastCheckAddress", "2011-05-27 07:45:39", "2011-05-27 07:45:39"));
        PowerMock.expectNew(Date.class).andReturn(addedDate);
        EasyMock.expectLastCall().times(2);
        dev1EntitySave.setAddedDate(addedDate);

        LanDeviceEntity dev1EntitySaved = new LanDeviceEntity();
        dev1EntitySaved.setLanDeviceId(1);
        dev1EntitySaved.setMac("00:02:D1:06:CD:80");
        dev1EntitySaved.setIpAddress("192.168.21.145");
        dev1EntitySaved.setName("TC5633-TCSW-0100h");
        dev1EntitySaved.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
        dev1EntitySaved.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
        dev1EntitySaved.setAddedDate(addedDate);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver("CameraVivotekGeneric", false)).andReturn(driver);
        // The answer changes the entity it receives, acting as a driver that reads the port and
        // version from the device. The later updateLanDevice expectation matches only if the
        // service saves that same changed entity.
        expect(driver.init(dev1Entity, "")).andAnswer(new IAnswer<GenericLanDevice.ConfigurationStatus>() {

            @Override
            public GenericLanDevice.ConfigurationStatus answer() throws Throwable {
                LanDeviceEntity arg = (LanDeviceEntity) EasyMock.getCurrentArguments()[0];
                arg.setPort(80);
                arg.setVersion("TC5633-TCSW-0100h");
                return GenericLanDevice.ConfigurationStatus.OK;
            }
        });

        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0d);
        expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1)).andReturn(0l);
        // A device that already exists is written with updateLanDevice rather than saveLanDevice,
        // keeping id 1, and it is renamed Camera #1 from the numbering queries.
        expect(lanDeviceDAO.updateLanDevice(dev1EntitySave)).andReturn(dev1EntitySaved);

        eventlogService.registerEventlog(LDEventType.CONFIGURE, "00:02:D1:06:CD:80", "192.168.21.145", "OK", null);

        List<LanDeviceEntity> manualDevices = new ArrayList<>();
        authUtils.storeData("manual_devices", manualDevices);

        authUtils.removeData("found_devices");

        replayAll();

        ConfigureFoundLanDevicesResult response = lanDeviceService.configureFoundLanDevices();

        ConfigureFoundLanDevicesResult expectedResponse = new ConfigureFoundLanDevicesResult();
        expectedResponse.setFailed(0);
        expectedResponse.setManual(0);
        expectedResponse.setOk(1);

        assertEquals(expectedResponse, response);

        verifyAll();
    }

    // Builds one device parameter with the given id, name, local value and remote value. The
    // expected entities use it so that their parameter lists compare equal to those the service
    // builds.
    private LanDeviceParamEntity createParam(Integer id, String name, String value, String remoteValue) {
        LanDeviceParamEntity param = new LanDeviceParamEntity();
        param.setLanDeviceParamId(id);
        param.setName(name);
        param.setValue(value);
        param.setRemoteValue(remoteValue);
        return param;
    }

    // finalizeConfiguration(true) turns the wizard results stored in the session into the user's
    // device list. Devices under "correct_devices" are already saved, and each is reloaded by id
    // and converted. Devices under "manual_devices" have no id yet: the service updates each one's
    // gateway client, saves it, and converts the saved entity with its new id. Both session keys
    // are removed. The response lists the correct devices first and then the manual ones, in
    // session order.
    @Test
    public void testFinalizeConfiguration() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<>());

        // Both correct devices share one product entity, so they convert to equal DeviceProduct
        // values.
        List<LanDeviceEntity> correctDevices = new ArrayList();
        LanDeviceEntity correctDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        correctDevice1.setLanDeviceId(1);
        correctDevice1.setName("Camera #1");
        correctDevice1.setMac("AA:AA:AA:AA:AA:AA");
        correctDevice1.setProduct(productEntity);
        correctDevices.add(correctDevice1);
        LanDeviceEntity correctDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        correctDevice2.setLanDeviceId(2);
        correctDevice2.setName("Camera #2");
        correctDevice2.setMac("BB:BB:BB:BB:BB:BB");
        correctDevice2.setProduct(productEntity);
        correctDevices.add(correctDevice2);
        // The session list gives the ids to reload. The entities in it are not converted directly,
        // which is why the reload calls below are needed.
        expect(authUtils.getStoredData("correct_devices")).andReturn(correctDevices);
        // findLanDeviceById takes the id and four flags. The test fixes them to true, true, true,
        // false, so any change in what the service loads shows up as an unexpected call.
        expect(lanDeviceDAO.findLanDeviceById(1, true, true, true, false)).andReturn(correctDevice1);
        expect(lanDeviceDAO.findLanDeviceById(2, true, true, true, false)).andReturn(correctDevice2);

        expect(videoStreamService.getVideoStreamPameters(1, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        expect(videoStreamService.getVideoStreamPameters(2, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(2)).andReturn(DeviceProduct.DeviceProductType.BASIC);

        // expectCheckDeviceParameters records the driver calls that conversion makes for one
        // entity. It is called once for each device the response contains, including the saved
        // manual entities.
        expectCheckDeviceParameters(correctDevice1);
        expectCheckDeviceParameters(correctDevice2);

        // The user id is expected exactly three times during finalisation.
        expect(authUtils.getCurrentUserId()).andReturn(1).times(3);

        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(0d);
        expect(lanDeviceDAO.countNotDeletedLanDeviceByUserId(1, "camera")).andReturn(3l);
        List<LanDeviceEntity> manualDevices = new ArrayList();
        // Manual devices start with a null id and the MANUAL status. After saving they are
        // replaced by entities with ids 4 and 5, and those ids appear in the response.
        LanDeviceEntity manualDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice1.setLanDeviceId(null);
        manualDevice1.setName("Camera #4");
        manualDevice1.setMac("CC:CC:CC:CC:CC:CC");
        manualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice1.setProduct(productEntity);
        manualDevices.add(manualDevice1);
        LanDeviceEntity manualDevice1Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice1Saved.setLanDeviceId(4);
        manualDevice1Saved.setName("Camera #4");
        manualDevice1Saved.setMac("CC:CC:CC:CC:CC:CC");
        manualDevice1Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice1Saved.setProduct(productEntity);
        expect(lanDeviceDAO.findMaxCameraIndex(1, "camera")).andReturn(4d);
        LanDeviceEntity manualDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice2.setLanDeviceId(null);
        manualDevice2.setName("Camera #5");
        manualDevice2.setMac("DD:DD:DD:DD:DD:DD");
        manualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice2.setProduct(productEntity);
        LanDeviceEntity manualDevice2Saved = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        manualDevice2Saved.setLanDeviceId(5);
        manualDevice2Saved.setName("Camera #5");
        manualDevice2Saved.setMac("DD:DD:DD:DD:DD:DD");
        manualDevice2Saved.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        manualDevice2Saved.setProduct(productEntity);
        expect(videoStreamService.getVideoStreamPameters(4, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(4)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        expect(videoStreamService.getVideoStreamPameters(5, true)).andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));
        expect(productManagementService.getDeviceProductType(5)).andReturn(DeviceProduct.DeviceProductType.BASIC);
        manualDevices.add(manualDevice2);
        // The manual device list is read from the session after the correct devices, so both lists
        // exist before the service saves anything.
        expect(authUtils.getStoredData("manual_devices")).andReturn(manualDevices);

        expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
        expectLastCall().times(2);
        // Each manual device's gateway client is updated before the device itself is saved, and
        // the call is matched by equality on the gateway client entity.
        expect(gatewayClientDAO.updateGatewayClient(manualDevice1.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
        expect(lanDeviceDAO.saveLanDevice(manualDevice1)).andReturn(manualDevice1Saved);
        expectCheckDeviceParameters(manualDevice1Saved);

        expect(gatewayClientDAO.updateGatewayClient(manualDevice2.getGatewayClient())).andReturn(manualDevice1.getGatewayClient());
        expect(lanDeviceDAO.saveLanDevice(manualDevice2)).andReturn(manualDevice2Saved);
        expectCheckDeviceParameters(manualDevice2Saved);

        // Both wizard session keys are cleared. Calling finalizeConfiguration again would not find
        // the same devices.
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");

        // Four lookups, as many as devices in the response, all with the same gateway serial, and
        // null means no live gateway device.
        expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(4);
        replayAll();

        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());

        List<LanDevice> expectedResponse = new ArrayList();
        // prepareLanDevice(true, true, true, false) supplies the common fields. Each expected
        // device then sets its id, name and MAC, the capability flags, the firmware state and the
        // connection-check URL "/connCheck" that expectCheckDeviceParameters returns.
        LanDevice expectedCorrectDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedCorrectDevice1.setLanDeviceId(1);
        expectedCorrectDevice1.setName("Camera #1");
        expectedCorrectDevice1.setMac("AA:AA:AA:AA:AA:AA");
        expectedCorrectDevice1.setHasHome(false);
        expectedCorrectDevice1.setHasPan(false);
        expectedCorrectDevice1.setHasTilt(false);
        expectedCorrectDevice1.setHasZoom(false);
        expectedCorrectDevice1.setHasIllumination(false);
        expectedCorrectDevice1.setHasMotionDetection(true);
        expectedCorrectDevice1.setHasLedControl(true);
        expectedCorrectDevice1.setHasPrivacyButtonControl(true);
        expectedCorrectDevice1.setHasAudioDetection(false);
        expectedCorrectDevice1.setNeedsRestartAfterNetworkChanges(false);
        expectedCorrectDevice1.setFirmwareUpToDate(true);
        expectedCorrectDevice1.setConnCheckUrl("/connCheck");
        expectedCorrectDevice1.setProduct(deviceProduct);
        expectedResponse.add(expectedCorrectDevice1);
        LanDevice expectedCorrectDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedCorrectDevice2.setLanDeviceId(2);
        expectedCorrectDevice2.setName("Camera #2");
        expectedCorrectDevice2.setMac("BB:BB:BB:BB:BB:BB");
        expectedCorrectDevice2.setHasHome(false);
        expectedCorrectDevice2.setHasPan(false);
        expectedCorrectDevice2.setHasTilt(false);
        expectedCorrectDevice2.setHasZoom(false);
        expectedCorrectDevice2.setHasIllumination(false);
        expectedCorrectDevice2.setHasMotionDetection(true);
        expectedCorrectDevice2.setHasLedControl(true);
        expectedCorrectDevice2.setHasPrivacyButtonControl(true);
        expectedCorrectDevice2.setHasAudioDetection(false);
        expectedCorrectDevice2.setNeedsRestartAfterNetworkChanges(false);
        expectedCorrectDevice2.setFirmwareUpToDate(true);
        expectedCorrectDevice2.setConnCheckUrl("/connCheck");
        expectedCorrectDevice2.setProduct(deviceProduct);
        expectedResponse.add(expectedCorrectDevice2);
        LanDevice expectedManualDevice1 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedManualDevice1.setLanDeviceId(4);
        expectedManualDevice1.setName("Camera #4");
        expectedManualDevice1.setMac("CC:CC:CC:CC:CC:CC");
        expectedManualDevice1.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        expectedManualDevice1.setHasHome(false);
        expectedManualDevice1.setHasPan(false);
        expectedManualDevice1.setHasTilt(false);
        expectedManualDevice1.setHasZoom(false);
        expectedManualDevice1.setHasIllumination(false);
        expectedManualDevice1.setHasMotionDetection(true);
        expectedManualDevice1.setHasLedControl(true);
        expectedManualDevice1.setHasPrivacyButtonControl(true);
        expectedManualDevice1.setHasAudioDetection(false);
        expectedManualDevice1.setNeedsRestartAfterNetworkChanges(false);
        expectedManualDevice1.setFirmwareUpToDate(true);
        expectedManualDevice1.setConnCheckUrl("/connCheck");
        expectedManualDevice1.setProduct(deviceProduct);
        expectedResponse.add(expectedManualDevice1);
        LanDevice expectedManualDevice2 = TestDataUtils.prepareLanDevice(true, true, true, false);
        expectedManualDevice2.setLanDeviceId(5);
        expectedManualDevice2.setName("Camera #5");
        expectedManualDevice2.setMac("DD:DD:DD:DD:DD:DD");
        expectedManualDevice2.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);
        expectedManualDevice2.setHasHome(false);
        expectedManualDevice2.setHasPan(false);
        expectedManualDevice2.setHasTilt(false);
        expectedManualDevice2.setHasZoom(false);
        expectedManualDevice2.setHasIllumination(false);
        expectedManualDevice2.setHasMotionDetection(true);
        expectedManualDevice2.setHasLedControl(true);
        expectedManualDevice2.setHasPrivacyButtonControl(true);
        expectedManualDevice2.setHasAudioDetection(false);
        expectedManualDevice2.setNeedsRestartAfterNetworkChanges(false);
        expectedManualDevice2.setFirmwareUpToDate(true);
        expectedManualDevice2.setConnCheckUrl("/connCheck");
        expectedManualDevice2.setProduct(deviceProduct);
        expectedResponse.add(expectedManualDevice2);

        // replayAll has already run above, so the expected DTOs built after it are plain objects
        // and not recorded calls.
        List<LanDevice> response = lanDeviceService.finalizeConfiguration(true);

        assertEquals(expectedResponse, response);

        verifyAll();
    }

    // Resets every PowerMock-created mock after each test, so expectations recorded in one test
    // cannot be satisfied or broken by another.
    @After
    public void tearDown() {
        resetAll();
    }

    // Records the three calls that converting one entity to a LanDevice makes on its driver:
    // getDriver for that entity, isFirmwareUpToDate answering true, and getConnCheckUrl answering
    // "/connCheck". A new driver mock is created on each call, so every device has its own
    // expectations.
    private void expectCheckDeviceParameters(LanDeviceEntity device) {
        GenericLanDevice deviceDriver = PowerMock.createMock(GenericLanDevice.class);

        expect(deviceDriverFactory.getDriver(device)).andReturn(deviceDriver);

        expect(deviceDriver.isFirmwareUpToDate(device)).andReturn(true);
        expect(deviceDriver.getConnCheckUrl()).andReturn("/connCheck");
    }

    // Builds an entity for the IP-address tests with port 80, fixed credentials and one
    // dateLastCheckAddress parameter. That parameter holds the given timestamp string as both its
    // local and remote value and reuses the device id as its own id. With fills true, the entity
    // also gets the fixture description and gateway client, set to device type 0 so that tests
    // choose type 16 explicitly.
    private LanDeviceEntity createLanDevice(Integer id, String mac, String ip, String lastCheckDate, boolean fills) {
        LanDeviceEntity dev = new LanDeviceEntity();
        dev.setLanDeviceId(id);
        dev.setMac(mac);
        dev.setIpAddress(ip);
        dev.setPort(80);
        dev.setUsername("root");
        dev.setPass("rootPass");
        dev.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
        LanDeviceParamEntity ldp = new LanDeviceParamEntity();
        ldp.setLanDeviceParamId(id);
        ldp.setName("dateLastCheckAddress");
        ldp.setValue(lastCheckDate);
        ldp.setRemoteValue(lastCheckDate);
        dev.getLanDeviceParams().add(ldp);
        // Without fills the entity has no gateway client. The tests call it with true because the
        // service reads the gateway client's serial and device type.
        if(fills) {
            dev.setDeviceDesc(TestDataUtils.prepareDeviceDescEntity());
            dev.setGatewayClient(TestDataUtils.prepareGatewaClientEntity());
            dev.getGatewayClient().setDeviceType(0);
        }
        return dev;
    }

    // updateIpAddresses() pages through all devices and rechecks those whose last address check is
    // older than the LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD value "3d". With the current time
    // fixed at 14:00, devices last checked at 10:00 three days earlier are three days and four
    // hours old and are due. Device 4, checked at 14:01, is one minute short of three days, so it
    // is never reloaded.
    @Test
    public void testUpdateIpAddresses() throws Exception {

        // The period is read six times, matching the seven listed devices less the skipped device
        // 5, so the age check happens for each device that is not skipped.
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD)).andReturn("3d").times(6);

        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        list.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true));
        list.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104", "2011-05-27 14:01:00", true));

        LanDeviceEntity ie1 = createLanDevice(5, "00:02:D1:06:CD:05", "127.0.0.1", "2011-05-27 10:00:00", true);
        ie1.getGatewayClient().setDeviceType(16);
        list.add(ie1);

        // Device 6 has the same loopback address but a type 0 gateway client, and it is processed
        // normally. The skip therefore needs both conditions.
        LanDeviceEntity ie2 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
        list.add(ie2);

        LanDeviceEntity ie3 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
        ie3.getGatewayClient().setDeviceType(16);
        list.add(ie3);

        // gc returned chunk 0-100
        EasyMock.expect(lanDeviceDAO.findAllLanDevices(0, 100)).andReturn(list);

        // the gateway client is connected
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(new GatewayDevice()).times(7);

        // current time
        Date date = Utils.constructDate(2011, 5, 30, 14, 0, 0);

        // while processing devices current time must be asked
        PowerMock.expectNew(Date.class).andReturn(date);
        // Every `new Date()` the service creates during this run returns the fixed time, and the
        // run must create exactly eleven of them.
        EasyMock.expectLastCall().times(11);

        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev1 = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-27 10:00:00", true);
        // Due devices are reloaded by id with two true flags before the driver is used, so the
        // service works on the freshly loaded entity rather than the one from the page.
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, true, true)).andReturn(dev1);

        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(dev1)).andReturn(driver1);
        // The driver reads the MAC at the stored address. It matches the stored MAC, so only the
        // check timestamp is refreshed and no event is logged.
        EasyMock.expect(driver1.getMacAddress(dev1)).andReturn("00:02:D1:06:CD:01");

        // Update device in DB
        LanDeviceEntity dev1_save = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 14:00:00", true);
        // The expected update differs from the loaded entity only in dateLastCheckAddress, which
        // is now the fixed current time in the same date-time format.
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev1_save)).andReturn(dev1_save);


        // device with ID is too late for check and found hwaddress and ipaddress has changed but camera NOT FOUND
        LanDeviceEntity dev2 = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(2, true, true)).andReturn(dev2);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev2)).andReturn(driver1);
        // A different MAC at the stored IP means another device answers there. The service then
        // asks the driver for the camera's address, giving the gateway client's serial and the
        // device's stored MAC, as the next expectation shows.
        EasyMock.expect(driver1.getMacAddress(dev2)).andReturn("00:02:D1:06:CD:03");

        // Get new camera IP address
        EasyMock.expect(driver1.getIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:02")).andReturn("192.168.21.199");

        // Update device in DB
        LanDeviceEntity dev2_save = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.199", "2011-05-30 14:00:00", true);
        // The new address and the new check timestamp are saved together in one transactional
        // update.
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev2_save)).andReturn(dev2_save);

        // A LANIPCHANGE OK event is logged with the device's MAC and its new IP, and only for
        // devices whose address changed.
        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:02", "192.168.21.199", "OK", null);

        // device with ID is too late for check and cannot get hw address, so new ipaddress is discovered
        LanDeviceEntity dev3 = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-27 10:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(3, true, true)).andReturn(dev3);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev3)).andReturn(driver1);
        // A null MAC means the device could not identify itself at its address. The service treats
        // this like a mismatch and looks the address up again by MAC.
        EasyMock.expect(driver1.getMacAddress(dev3)).andReturn(null);

        // Get new camera IP address
        EasyMock.expect(driver1.getIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:03")).andReturn("192.168.21.191");

        // Update device in DB
        LanDeviceEntity dev3_save = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.191", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev3_save)).andReturn(dev3_save);

        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:03", "192.168.21.191", "OK", null);

        // Skip integrated camera with ip=127.0.0.1

        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev6 = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-27 10:00:00", true);
        // Device 6 is loaded even though its address is loopback, because its gateway client has
        // type 0.
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(6, true, true)).andReturn(dev6);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev6)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev6)).andReturn("00:02:D1:06:CD:06");

        // Update device in DB
        LanDeviceEntity dev6_save = createLanDevice(6, "00:02:D1:06:CD:06", "127.0.0.1", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev6_save)).andReturn(dev6_save);

        // device with ID is too late for check and found hwaddress and ipaddress has not changed but it is Integrated Gateway
        LanDeviceEntity dev7 = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-27 10:00:00", true);
        dev7.getGatewayClient().setDeviceType(16);
        // Device 7 is loaded with its type 16 gateway client. The matching MAC leads only to a
        // timestamp refresh.
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(7, true, true)).andReturn(dev7);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev7)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev7)).andReturn("00:02:D1:06:CD:07");

        // Update device in DB
        LanDeviceEntity dev7_save = createLanDevice(7, "00:02:D1:06:CD:07", "127.0.0.2", "2011-05-30 14:00:00", true);
        dev7_save.getGatewayClient().setDeviceType(16);
        // The expected update keeps device type 16 on the gateway client, so the service must not
        // change the gateway client while refreshing the timestamp.
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev7_save)).andReturn(dev7_save);

        /*
         * Execute test
         */
        PowerMock.replayAll();
        // No return value is checked. The outcome is judged only by which DAO, driver and
        // event-log calls verifyAll finds.
        lanDeviceService.updateIpAddresses();
        PowerMock.verifyAll();
    }

    // updateIpAddresses(serial) first resolves the gateway client by serial number. When none is
    // found it returns at once, and no other mock is touched.
    @Test
    public void testUpdateIpAddressesForUnregisteredGc() {
        // gateway Client is not registered - so null
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(null);

        /*
         * Execute test
         */
        PowerMock.replayAll();
        // The serial overload works on one gateway client, while the no-argument overload pages
        // through all devices.
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateIpAddressForIntegratedCamera() {
        // gateway Client is Integrated Gateway
        GatewayClientEntity gc = TestDataUtils.prepareGatewaClientEntity();
        gc.setDeviceType(16);
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(gc);

        // gc has one integrated camera

        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity ie1 = createLanDevice(5, "00:02:D1:06:CD:05", "127.0.0.1", "2011-05-27 10:00:00", true);
        ie1.getGatewayClient().setDeviceType(16);
        list.add(ie1);

        // Devices are listed by the gateway client's id, 1 in the fixture, and not by serial.
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);
        // A non-null GatewayDevice counts as connected. The single lookup shows the connection is
        // checked even though the only device is then skipped.
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(new GatewayDevice());


        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }

    // A null device list ends the run after the listing, with no connection lookup, period read or
    // Date creation recorded.
    @Test
    public void testUpdateIpAddressesForGcWithNullDevices() {
        // gc exists
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());

        // gc has no devices and dao returns null

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(null);

        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }

    // An empty list is handled like null. No connection lookup is recorded, so the service stops
    // before checking whether the gateway is connected.
    @Test
    public void testUpdateIpAddressesForGcWithoutDevices() {
        // gc exists
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());

        // gc has no devices but dao returns empty list
        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);

        /*
         * Execute test
         */
        PowerMock.replayAll();
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }

    // Per-gateway variant driven by LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD "4h".
    // With the current time at 14:00, devices checked at 09:00 the same day are five hours old and
    // due. Device 4, checked at 11:01, is two hours 59 minutes old and is not reloaded. The three
    // due devices show the same three outcomes as in the full run: same MAC, different MAC, and no
    // MAC.
    @Test
    public void testUpdateIpAddressesForGc() throws Exception {

        // The period is read four times, once per listed device, including device 4, which turns
        // out not to be due.
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD)).andReturn("4h").times(4);

        GatewayClientEntity gc = TestDataUtils.prepareGatewaClientEntity();
        gc.setDeviceType(0);
        EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(gc);

        List<LanDeviceEntity> list = new ArrayList<LanDeviceEntity>();
        list.add(createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 09:00:00", true));
        list.add(createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-30 09:00:00", true));
        list.add(createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-30 09:00:00", true));
        // Device 4 is checked one minute after 11:00, so it is just inside the four-hour window at
        // 14:00.
        list.add(createLanDevice(4, "00:02:D1:06:CD:04", "192.168.21.104", "2011-05-30 11:01:00", true));

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewayClientId(1)).andReturn(list);

        // the gateway client is connected
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(new GatewayDevice()).times(8);

        // current time
        Date date = Utils.constructDate(2011, 5, 30, 14, 0, 0);

        // while processing devices current time must be asked
        PowerMock.expectNew(Date.class).andReturn(date);
        EasyMock.expectLastCall().times(7);

        // device with ID is too late for check and found hwaddress and ipaddress has not changed 
        LanDeviceEntity dev1 = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 09:00:00", true);
        // As in the full run, each due device is reloaded by id before its driver is asked for the
        // MAC.
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(1, true, true)).andReturn(dev1);

        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(dev1)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev1)).andReturn("00:02:D1:06:CD:01");

        // Update device in DB
        LanDeviceEntity dev1_save = createLanDevice(1, "00:02:D1:06:CD:01", "192.168.21.101", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev1_save)).andReturn(dev1_save);


        // device with ID is too late for check and found hwaddress and ipaddress has changed but camera NOT FOUND
        LanDeviceEntity dev2 = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.102", "2011-05-30 09:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(2, true, true)).andReturn(dev2);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev2)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev2)).andReturn("00:02:D1:06:CD:03");

        // Get new camera IP address
        EasyMock.expect(driver1.getIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:02")).andReturn("192.168.21.199");

        // Update device in DB
        LanDeviceEntity dev2_save = createLanDevice(2, "00:02:D1:06:CD:02", "192.168.21.199", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev2_save)).andReturn(dev2_save);

        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:02", "192.168.21.199", "OK", null);

        // device with ID is too late for check and cannot get hw address, so new ipaddress is discovered
        LanDeviceEntity dev3 = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.103", "2011-05-30 09:00:00", true);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(3, true, true)).andReturn(dev3);

        // Get driver
        EasyMock.expect(deviceDriverFactory.getDriver(dev3)).andReturn(driver1);
        EasyMock.expect(driver1.getMacAddress(dev3)).andReturn(null);

        // Get new camera IP address
        EasyMock.expect(driver1.getIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:03")).andReturn("192.168.21.191");

        // Update device in DB
        LanDeviceEntity dev3_save = createLanDevice(3, "00:02:D1:06:CD:03", "192.168.21.191", "2011-05-30 14:00:00", true);
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(dev3_save)).andReturn(dev3_save);

        eventlogService.registerEventlog(LDEventType.LANIPCHANGE, "00:02:D1:06:CD:03", "192.168.21.191", "OK", null);

        /*
         * Execute test
         */
        PowerMock.replayAll();
        // Unlike the paged run, no findAllLanDevices call is recorded. The serial overload only
        // uses findLanDevicesByGatewayClientId.
        lanDeviceService.updateIpAddresses("00:1A:B6:00:0B:B5");
        PowerMock.verifyAll();
    }

    // activateCamera first clears the wizard's "correct_devices" and "manual_devices" session
    // data, resolves the activation code to a MAC, and verifies the gateway client with the code
    // and true. A FAILED_CODEINCORRECT verification is logged as a CONFIGURE event with null MAC
    // and IP. The response has overall status SUCCESS and carries FAILED_CODEINCORRECT as the
    // camera activation status.
    @Test
    public void testActivateCameraGCVerificationCodeIncorrect() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();

        // saved devices removed from session
        authUtils.removeData("correct_devices");
        // Both wizard keys are removed before verification, so an activation attempt that fails
        // early still discards earlier wizard results.
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(activationCodeHandler.getMacAddress("aabo-cbyo-raaq")).andReturn("00:02:D1:06:CD:80");
        // The verification response's two string arguments are empty. Only its status matters on
        // this path.
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq", true)).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, "", ""));

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_CODEINCORRECT", null);

        /*
         * Execute test
         */
        PowerMock.replayAll();

        // The overall status SUCCESS means the call itself completed, and the failure is reported
        // in the camera activation status.
        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_CODEINCORRECT);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 

        PowerMock.verifyAll();
    }

    @Ignore("stale: code treats a not connected gateway client as adding a LAN device only (remote gateway clients) and answers ERROR/NOTCONNECTED_TRYINSTALL, not SUCCESS/FAILED_NOTCONNECTED")
    @Test
    public void testActivateCameraGCVerificationNotConnected() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();

        // saved devices removed from session
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, "", ""));

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_NOTCONNECTED", null);

        /*
         * Execute test
         */
        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 

        PowerMock.verifyAll();
    }

    @Ignore("stale: code treats a not connected gateway client as adding a LAN device only (remote gateway clients) and answers ERROR/NOTCONNECTED_TRYINSTALL, not SUCCESS/FAILED_NOTCONNECTED")
    @Test
    public void testActivateCameraGCVerificationNotConnectedTryInstall() throws Exception {
        // GCAccount exists and user logged in
        authUtils.ensureLoggedIn();

        // saved devices removed from session
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        // gatewayClientService.verifyGatewayClient returns response
        EasyMock.expect(gatewayClientService.verifyGatewayClient("aabo-cbyo-raaq")).andReturn(new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL, "", ""));

        eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, "FAILED_NOTCONNECTED_TRYINSTALL", null);

        /*
         * Execute test
         */
        PowerMock.replayAll();

        ActivateCameraResponse expectedResponse = new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResult.CameraActivationStatus.FAILED_NOTCONNECTED);
        ActivateCameraResponse response = lanDeviceService.activateCamera("aabo-cbyo-raaq", false, LanDeviceServiceExt.DeviceType.Camera);
        Assert.assertEquals(expectedResponse, response); 

        PowerMock.verifyAll();
    }

    @Ignore("body lost in the first commit: Unresolved compilation problem")
    @Test
    public void testActivateCameraDriverNotFound() throws Exception {
        throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
    }

	/*
	 * Tests for the LAN device service: camera activation, WLAN access point lookup
	 * and device parameter updates.
	 */

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraVerificationError() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraNoAccess() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraNoAnswer() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraNotSupported() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraInitError() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraInitFailed() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateManualCamera() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraNotSaved() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraSuccessfulWithoutDeviceLimit() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraWithMacBasedActivationFeatureSuccessful() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraWithMacBasedActivationFeatureFailure() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraSuccessfulWithDeviceLimit() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraDeviceLimitReached() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateNewCameraDeviceLimitExceed() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraPrevoiuslyDeleted() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraAsignedToAnotherAccount() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraAlreadyRegistredToCurrentUserDriverNotFound() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraAlreadyRegistredToCurrentUserSuccessful() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	public void testActivateCameraAlreadyRegistredToCurrentUserFailureRemoveOrphanParams() throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n");
	}

	// A device id that does not belong to the current user gives FAILED_DEVICENOTFOUND before any
	// driver lookup.
	@Test
	public void testGetWlanAccessPointsDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);

		PowerMock.replayAll();
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// The device exists, but the factory has no driver for it, so the response is
	// FAILED_DRIVERNOTFOUND and no scan is attempted.
	@Test
	public void testGetWlanAccessPointsDriverNotFound() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(null);

		PowerMock.replayAll();
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// Builds one access point with a fixed BSSID and a single encryption mode. Only the SSID and
	// the signal strength differ between the test's points, so those two values alone decide the
	// order.
	private WlanAccessPoint buildWlanAccessPoint(WlanAccessPoint.WlanMode wlanMode, String ssid, int channel, int signalStrength, EncryptionMode.Encryption encryption, EncryptionMode.Algorithm algorithm) {
		WlanAccessPoint w = new WlanAccessPoint();
		w.setWlanMode(wlanMode);
		w.setSsid(ssid);
		w.setBssid("bssid");
		w.setChannel(channel);
		w.setSignalStrength(signalStrength);
		List<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
		encryptionModes.add(new EncryptionMode(encryption, algorithm));
		w.setEncryptionModes(encryptionModes);
		return w;
	}

	// The scan result from the driver is returned sorted. w2 (100) comes first and w1 (95) second.
	// The three points at 44 follow in SSID order: "ba", then "bb", then "bt". They were inserted
	// as w1 to w5, so both the strength order and the SSID tie-break are tested.
	@Test
	public void testGetWlanAccessPointsSuccesful() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(device)).andReturn(driver);

		List<WlanAccessPoint> wlanAccessPoints = new ArrayList<WlanAccessPoint>();
		// Channel and encryption are the same for every point, so the sort has nothing else to
		// tell the points apart.
		WlanAccessPoint w1 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "netia", 2, 95, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w2 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "office-wlan", 2, 100, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w3 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bb", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w4 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "ba", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		WlanAccessPoint w5 = buildWlanAccessPoint(WlanAccessPoint.WlanMode.INFRASTRUCTURE, "bt", 2, 44, EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP);
		wlanAccessPoints.add(w1);
		wlanAccessPoints.add(w2);
		wlanAccessPoints.add(w3);
		wlanAccessPoints.add(w4);
		wlanAccessPoints.add(w5);
		EasyMock.expect(driver.getWirelessNetworks(device)).andReturn(wlanAccessPoints);

		PowerMock.replayAll();

		//Expected order: strongest signal first, then by SSID
		List<WlanAccessPoint> expectedWlanAccessPoints = new ArrayList<WlanAccessPoint>();
		// The expected list holds the same objects the driver returned, so the service must
		// reorder them and not copy or filter them.
		expectedWlanAccessPoints.add(w2);
		expectedWlanAccessPoints.add(w1);
		expectedWlanAccessPoints.add(w4);
		expectedWlanAccessPoints.add(w3);
		expectedWlanAccessPoints.add(w5);
		WlanAccessPoints expectedResponse = new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, expectedWlanAccessPoints);
		WlanAccessPoints response = lanDeviceService.getWlanAccessPoints(1);
		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// updateLanDeviceParamWithAuth checks the login twice and first loads the device by id alone.
	// A null result gives FAILED_DEVICENOTFOUND, and no driver or parameter DAO call is made.
	@Test
	public void testUpdateLanDeviceParamNotFoundDevice() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
		// The first lookup is by id only. The lookup that includes the user comes later, so a
		// missing device is reported before ownership is checked.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();

		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// After the lookup by id, the device is loaded again by id and user id, which ties it to the
	// caller. Only then is the driver requested, and a null driver gives FAILED_DRIVERNOTFOUND.
	@Test
	public void testUpdateLanDeviceParamDriverNotFound() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, true);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		// Both lookups return the same entity from the fixture prepareLanDeviceEntity(true, true,
		// true), which carries stored parameters.
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(null);
		PowerMock.replayAll();

		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_DRIVERNOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// The name "test" is not among the parameters stored on the device. The service returns
	// FAILED_PARAMNOTFOUND before asking the driver for its supported settings, since no
	// getSupportedSettings call is recorded on the driver mock.
	@Test
	public void testUpdateLanDeviceParamNotFoundParam() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, true);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		PowerMock.replayAll();

		// The parameter name given here is what the service looks up among the device's stored
		// parameters.
		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "test", "ON");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.FAILED_PARAMNOTFOUND;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// A parameter listed in the driver's supported settings is written to the camera through
	// updateSingleSetting, and the driver's status is returned. No parameter DAO call is recorded,
	// so on this path the stored row is not written directly.
	@Test
	public void testUpdateLanDeviceParamOnCameraSuccessfuly() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, true);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		// The supported settings decide the route: a name in this set goes to the camera, and a
		// name outside it is only written to the database.
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);
		EasyMock.expect(driver.updateSingleSetting(foundDevice, "system_ledoff", "ON")).andReturn(UpdateSettingStatus.SUCCESS);

		PowerMock.replayAll();

		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "system_ledoff", "ON");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// alarm_limit is stored on the device but is not among the driver's supported settings, so the
	// service updates only the stored parameter. SUCCESS follows a non-null result from the DAO.
	@Test
	public void testUpdateLanDeviceParamOnDatabaseOnlySuccessfuly() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, true);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);

		// The entity passed to the parameter DAO keeps the fixture's parameter id 6 and sets both
		// the local and the remote value to 120. A database-only parameter therefore has no
		// separate remote state to wait for.
		LanDeviceParamEntity param = new LanDeviceParamEntity(6, "alarm_limit", "120", "120");
		EasyMock.expect(lanDeviceParamDAO.updateLanDeviceParam(param)).andReturn(param);

		PowerMock.replayAll();

		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.SUCCESS;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// Same database-only route, but the parameter DAO returns null, which the service reports as
	// ERROR.
	@Test
	public void testUpdateLanDeviceParamOnDatabaseOnlyFailure() throws InvalidSessionException {

		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, true);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		EasyMock.expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1,1)).andReturn(foundDevice);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(foundDevice)).andReturn(driver);
		Set<String> supportedParams = new HashSet<String>();
		supportedParams.add("system_ledoff");
		EasyMock.expect(driver.getSupportedSettings()).andReturn(supportedParams);

		LanDeviceParamEntity param = new LanDeviceParamEntity(6, "alarm_limit", "120", "120");
		// A null update result is the only thing that differs from the success case above.
		EasyMock.expect(lanDeviceParamDAO.updateLanDeviceParam(param)).andReturn(null);

		PowerMock.replayAll();

		UpdateSettingStatus response = lanDeviceService.updateLanDeviceParamWithAuth(1, "alarm_limit", "120");

		UpdateSettingStatus expectedResponse = UpdateSettingStatus.ERROR;
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();

	}

	// The MAC is read from the entity loaded by id. No login or ownership check is recorded for
	// this lookup.
	@Test
	public void testGetLanDeviceMACById() throws InvalidSessionException {
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		PowerMock.replayAll();

		String mac = lanDeviceService.getLanDeviceMACById(1);

		Assert.assertEquals(foundDevice.getMac(), mac);
		PowerMock.verifyAll();
	}

	// The result joins the stored IP and port with a colon, so an address with port 80 becomes the
	// address followed by ":80".
	@Test
	public void testGetLanDeviceIpAndPortById() throws InvalidSessionException {
		LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(foundDevice);
		PowerMock.replayAll();

		String ipAndPort = lanDeviceService.getLanDeviceIpAndPortById(1);

		// The expectation is built from the same entity, so it follows whatever IP and port the
		// fixture holds.
		Assert.assertEquals(foundDevice.getIpAddress() + ":" + foundDevice.getPort(), ipAndPort);
		PowerMock.verifyAll();
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraWithNullFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	private void testActivateCameraWithIncorrectPeriod(String period) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraWithIncorectPeriodValue() throws Exception {
		testActivateCameraWithIncorrectPeriod("a1d");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraWithIncorectPeriodUnit() throws Exception {
		testActivateCameraWithIncorrectPeriod("a1S");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraInMiddleOfMonthWithDayFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraLastDayOfMonthWithDayFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraInMiddleOfMonthWithMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraLastDayOfMonthWithOneMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	@Ignore("body lost in the first commit: Unresolved compilation problem")
	@Test
	public void testActivateCameraLastDayOfMonthWithTwoMonthFreePeriod() throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n"
				+ "\tThe field GatewayDevice.connectedDate is not visible\n"
				+ "\tThe method setUpForwarding(String) is undefined for the type GatewayClientService\n");
	}

	// notifyDeviceValidityExpiryApproach reads LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS as "14d" and
	// adds it to the system date. With the current time at 10:57:48, it asks the DAO for devices
	// whose validity ends exactly 14 days later at that same time of day. Each device found is
	// mailed using the template in its product's VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE feature.
	@Test
	public void testNotifyDeviceValidityExpiryApproachSuccessfuly() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");

		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		/*Result of findLanDevicesByValidTo(...)*/
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();

		// Each device has its own owner language, and that language must reach the User passed to
		// sendEmail, so mails can differ per user.
		LanDeviceEntity device1 = createLanDevice(1, "Camera #1", "user1@test.pl", "en");
		addDeviceFeature(device1, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate1");
		devices.add(device1);

		LanDeviceEntity device2 = createLanDevice(2, "Camera #2", "user2@test.pl", "de");
		addDeviceFeature(device2, DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE, "testTemplate2");
		devices.add(device2);

		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		// The DAO argument is the current date plus 14 days, matched by Date equality down to the
		// second.
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);

		/*Send emails for camera #1*/
		Map<String, String> placeholders1 = new HashMap<String, String>();
		placeholders1.put("%CAMERANAME%", "Camera #1");
		placeholders1.put("%EXPIRYDATE%", "2011-10-10");
		// The owner entity converts to a User whose email and language come from the entity, with
		// deleted false and mailing false, as createUser builds it. The placeholders carry the
		// camera name and the expiry date formatted as year-month-day, and the last sendEmail
		// argument is null.
		expect(emailNotificationService.sendEmail(createUser("user1@test.pl", "en"), "testTemplate1", placeholders1, null)).andReturn(true);

		/*Send emails for camera #2*/
		Map<String, String> placeholders2 = new HashMap<String, String>();
		placeholders2.put("%CAMERANAME%", "Camera #2");
		placeholders2.put("%EXPIRYDATE%", "2011-10-10");
		expect(emailNotificationService.sendEmail(createUser("user2@test.pl", "de"), "testTemplate2", placeholders2, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.notifyDeviceValidityExpiryApproach();

		PowerMock.verifyAll();
	}

	// A null device list ends the run after the query, without an exception and without any mail.
	@Test
	public void testNotifyDeviceValidityExpiryApproachNullDevicesFound() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");

		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		/*Result of findLanDevicesByValidTo(...)*/
		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(null);

		PowerMock.replayAll();

		lanDeviceService.notifyDeviceValidityExpiryApproach();

		PowerMock.verifyAll();
	}

	// An empty list likewise sends nothing. Any sendEmail call would be unexpected, since none is
	// recorded.
	@Test
	public void testNotifyDeviceValidityExpiryApproachNoDevicesFound() {
		expect(parameterService.getParameterValue(ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS)).andReturn("14d");

		/*Current date*/
		Date currentDate = Utils.constructDate(2011, 9, 26, 10, 57, 48);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		/*Result of findLanDevicesByValidTo(...)*/
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		Date twoWeeksForward = Utils.constructDate(2011, 10, 10, 10, 57, 48);
		expect(lanDeviceDAO.findLanDevicesByValidTo(twoWeeksForward)).andReturn(devices);

		PowerMock.replayAll();

		lanDeviceService.notifyDeviceValidityExpiryApproach();

		PowerMock.verifyAll();
	}

	// Switching to BASIC: the service loads the device for user 1, fetches the BASIC product,
	// stamps productDate with the system date, clears validTo, saves, and logs the product change
	// with device id 1 and product id 1. The response reports the new type, the previous type
	// TRIAL read before the change, the product name and a null validTo.
	@Test
	public void testUpdateDeviceProductToBasicProductSuccessfully() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");

		expect(productManagementService.getProduct(1, DeviceProductType.BASIC)).andReturn(product);

		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.TRIAL);

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		// productDate takes the single system date read, and BASIC has no validity period, so
		// validTo stays null.
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setValidTo(null);
		updatedDevice.setUser(new UserEntity(1));

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		// logDeviceproduct returns void, so calling it here records the expectation with device id
		// 1 and product id 1.
		productManagementService.logDeviceproduct(1, 1);

		replayAll();

		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.BASIC);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		// The previous type comes from getDeviceProductType before the update, so the response can
		// show what the device had before.
		expectedResponse.setPrevoiusProductType(DeviceProductType.TRIAL);
		expectedResponse.setProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(null);
		assertEquals(expectedResponse, response);

		verifyAll();
	}

	// Switching to TRIAL reads the product's LANDEVICE_VALIDITY value "1m" and sets validTo to one
	// month after the system date, at the same day and time. productDate and trialProductDate both
	// take the system date. After saving, the PRODUCT_WELCOME_EMAIL_TEMPLATE value "code" triggers
	// a welcome mail whose %EXPIRYDATE% is validTo formatted as year-month-day.
	@Test
	public void testUpdateDeviceProductToTrialProductWithSendEmailNoificationSuccessfully() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);

		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("cameraName");
		device.setDeleted(false);
		device.setUser(user);

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");

		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);

		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		// The system date is read twice on the trial path, once for the product date and once for
		// the validity calculation.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		// One month after the system date with the same time of day. This is the value the "1m"
		// validity must produce.
		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		// Setting trialProductDate marks the trial as used, and later premium upgrades read this
		// field.
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(user);

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 1);

		// The welcome template is looked up by device id after the save, so a failed save would
		// send no mail.
		expect(productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE))
				.andReturn("code");

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-04-06");
		// The user converted with toDTO must equal the User the service passes, and the last
		// argument is null.
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		replayAll();

		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.TRIAL);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);

		verifyAll();
	}

	// Same trial switch, but the product has no welcome template. A null value means no sendEmail
	// call, and the response is still SUCCESS.
	@Test
	public void testUpdateDeviceProductToTrialProductWithoutSendEmailNoificationSuccessfully() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setUser(new UserEntity(1));

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");

		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);

		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		Date validTo = Utils.constructDate(2012, 4, 6, 10, 21, 11);

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 1);

		// A null template is the only change from the email test. It skips the mail without
		// affecting the saved entity or the response.
		expect(productManagementService.getDeviceFeatureValue(1, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE))
				.andReturn(null);

		replayAll();

		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.TRIAL);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);

		verifyAll();
	}

	// Premium for a device that never had a trial: the service grants the unused trial period and
	// then the premium period. Trial validity "1m" plus premium "12m", counted from the system
	// date, gives a validTo 13 months later. trialProductDate is set to the system date so the
	// trial counts as used.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialSuccessfully() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");

		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);

		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);		
		// The system date is read twice, once for productDate and trialProductDate and once as the
		// start of the validity calculation.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);

		// The trial and premium products are fetched by type only to read their LANDEVICE_VALIDITY
		// features by product ids 3 and 4. The product assigned to the device is the first
		// getProduct result, which has id 1.
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(trialProduct);
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");

		// Thirteen months after the system date, with the same day and time: one trial month
		// followed by twelve premium months.
		Date validTo = Utils.constructDate(2013, 4, 6, 10, 21, 11);

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		// trialProductDate is now the system date, because the trial period was used up as part of
		// the premium upgrade.
		updatedDevice.setTrialProductDate(currentDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 1);

		replayAll();

		UpdateDeviceProductResponse response = lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);		
		assertEquals(expectedResponse, response);

		verifyAll();
	}

	/*
	 * Tests of the device product update logic: upgrading to premium or trial products, the
	 * handling of unused and used trials, and the failure paths for missing products,
	 * missing devices and invalid product types.
	 */

	@Test
	public void testUpdateDeviceProductToPremiumProductWithTrialOngoingSuccessfully() throws InvalidSessionException {
		// A trial that is still running is not cut short. Its validTo lies one month after its
		// start and after the current date. The premium's 12 months are added to that validTo,
		// giving a validTo 12 months after the trial end, and trialProductDate keeps its first
		// value. No trial product lookup is recorded, because the trial was already used.
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2012, 3, 1, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		Date trialValidTo = Utils.constructDate(2012, 4, 1, 10, 21, 11);
		device.setValidTo(trialValidTo);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.TRIAL);
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);		
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");
		// Twelve months after the trial's own end, not after the system date, so the remaining
		// trial days are kept.
		Date validTo = Utils.constructDate(2013, 4, 1, 10, 21, 11);
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		// The first trial start date is kept unchanged, so the trial cannot be granted again.
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 1);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setPrevoiusProductType(DeviceProductType.TRIAL);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// The premium validity feature is missing. The calculation fails after the trial period has
	// been read, the service returns ERROR, and no update, log or mail is recorded.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumPeriod() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");		
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(trialProduct);		
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);
		// A null validity is the only failure here. Everything up to the premium lookup succeeds.
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
		PowerMock.replayAll();
		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// The premium product cannot be found at the second getProduct call, so the service returns
	// ERROR before reading any premium period.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetPremiumProduct() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(trialProduct);		
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		// This second PREMIUM lookup is the one used for the validity calculation. The first one,
		// above, supplied the product to assign.
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(null);
		PowerMock.replayAll();
		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// The trial product's validity feature is missing, so the service returns ERROR before looking
	// up the premium product a second time.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		ProductEntity trialProduct = new ProductEntity(3);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(trialProduct);		
		// A null trial period stops the calculation, and the premium validity is never read.
		expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);		
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// The trial product itself is missing, so the service returns ERROR right after asking for it,
	// and no validity feature is read.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithNotUsedTrialFailureGetTrialProduct() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		// Null here stops the premium path at its first lookup of the unused trial.
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// The trial started a year before the current date and validTo is null, so there is nothing to
	// extend. The premium's 12 months run from the system date, no trial product is fetched, and
	// trialProductDate is kept.
	@Test
	public void testUpdateDeviceProductToPremiumProductWithUsedAndPassedTrialSuccessfully() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		Date trialProductDate = Utils.constructDate(2011, 3, 6, 10, 21, 11);
		device.setTrialProductDate(trialProductDate);
		device.setValidTo(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		ProductEntity premiumProduct = new ProductEntity(4);
		expect(productManagementService.getProduct(1, DeviceProductType.PREMIUM)).andReturn(premiumProduct);		
		expect(productManagementService.getFeatureValue(4, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("12m");
		// Twelve months after the system date, because a used trial adds no extra period.
		Date validTo = Utils.constructDate(2013, 3, 6, 10, 21, 11);
		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setDeleted(false);
		updatedDevice.setProduct(product);
		updatedDevice.setProductDate(currentDate);
		updatedDevice.setTrialProductDate(trialProductDate);
		updatedDevice.setValidTo(validTo);
		updatedDevice.setUser(new UserEntity(1));
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);
		productManagementService.logDeviceproduct(1, 1);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.PREMIUM);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.SUCCESS);
		expectedResponse.setPrevoiusProductType(DeviceProductType.BASIC);
		expectedResponse.setProductType(DeviceProductType.PREMIUM);
		expectedResponse.setProductName("productName");
		expectedResponse.setValidTo(validTo);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// Switching to TRIAL when the trial product has no validity feature returns ERROR. The system
	// date is read only once, since the failure comes before the second read.
	@Test
	public void testUpdateDeviceProductToTrialProductWithNotUsedTrialFailureGetTrialPeriod() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		ProductEntity product = new ProductEntity();
		product.setProductId(1);
		product.setName("productName");
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(product);
		Date currentDate = Utils.constructDate(2012, 3, 6, 10, 21, 11);
		// A single read here, against two on the trial success path, shows the failure happens
		// between the two reads.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);
		expect(productManagementService.getDeviceProductType(1)).andReturn(DeviceProductType.BASIC);
		expect(productManagementService.getFeatureValue(1, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.ERROR);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// When the requested product does not exist, the service returns FAILED_NOTFOUNDPRODUCT before
	// any date, type or validity call.
	@Test
	public void testUpdateDeviceProductFailureGetProduct() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setDeleted(false);
		device.setTrialProductDate(null);
		device.setUser(new UserEntity(1));
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		expect(productManagementService.getProduct(1, DeviceProductType.TRIAL)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// When the device does not belong to user 1, the service returns FAILED_NOTFOUNDDEVICE and no
	// product lookup is made.
	@Test
	public void testUpdateDeviceProductFailureGetDevice() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, DeviceProductType.TRIAL);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// A null product type gives FAILED_INVALIDPRODUCTTYPE after the device lookup and before any
	// product lookup.
	@Test
	public void testUpdateDeviceProductInvalidProductType() throws InvalidSessionException {
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(new LanDeviceEntity());
		PowerMock.replayAll();

		UpdateDeviceProductResponse response = this.lanDeviceService.updateDeviceProduct(1, null);
		UpdateDeviceProductResponse expectedResponse = new UpdateDeviceProductResponse(UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
		assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// checkLanDeviceConfigurationAsAdmin requires the ADMIN role, loads the device by id, gets its
	// driver, checks that the gateway client is connected, and then passes through the driver's
	// checkConfiguration result. This case covers CORRECT.
	@Test
	public void testCheckLanDeviceConfigurationCorrect() throws InvalidSessionException {
		// ensureHasRole is void and recorded once. Its non-throwing mock lets the test get past
		// the role guard.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		// The connection is checked by the gateway serial from the fixture. Only a true answer
		// lets the driver's check run.
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.CORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// INCORRECT from the driver is returned unchanged. This status is the one that the
	// verifyLanDevicesConfiguration tests below answer by reconfiguring.
	@Test
	public void testCheckLanDeviceConfigurationIncorrect() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.INCORRECT);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.INCORRECT, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// FAILED_NOACCESS from the driver is passed through. The service does not change driver
	// statuses.
	@Test
	public void testCheckLanDeviceConfigurationNoAccess() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.FAILED_NOACCESS);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.FAILED_NOACCESS, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	@Test
	public void testCheckLanDeviceConfigurationNoAnswer() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.FAILED_NOANSWER);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.FAILED_NOANSWER, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// ERROR from the driver is likewise returned as it is.
	@Test
	public void testCheckLanDeviceConfigurationError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.ERROR);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.ERROR, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// When the gateway client is not connected, the result is FAILED_DEVICENOTCONNECTED and the
	// driver's checkConfiguration is never called.
	@Test
	public void testCheckLanDeviceConfigurationDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		// False here ends the check. No checkConfiguration expectation is recorded on the driver
		// mock.
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// A null driver gives FAILED_DRIVERNOTFOUND before the connection check, which is not
	// recorded.
	@Test
	public void testCheckLanDeviceConfigurationDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// A missing device gives FAILED_DEVICENOTFOUND right after the lookup, and no driver or
	// connection call is made.
	@Test
	public void testCheckLanDeviceConfigurationDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();

		Assert.assertEquals(CheckConfigurationStatus.FAILED_DEVICENOTFOUND, lanDeviceService.checkLanDeviceConfigurationAsAdmin(1));

		PowerMock.verifyAll();
	}

	// reconfigureLanDeviceAsAdmin uses the same guards as the configuration check: ADMIN role,
	// device lookup, driver, and connection. An OK status from the driver maps to SUCCESS, and the
	// entity is then saved in a transaction.
	@Test
	public void testReconfigureLanDeviceSuccess() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		// The save happens only after an OK reconfiguration. The other statuses in the next tests
		// record no update.
		EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(lanDevice)).andReturn(lanDevice);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.SUCCESS, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	// MANUAL from the driver becomes ReconfigurationDeviceStatus.MANUAL, and the entity is not
	// saved.
	@Test
	public void testReconfigureLanDeviceManual() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.MANUAL);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.MANUAL, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceFailed() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.FAILED);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	@Test
	public void testReconfigureLanDeviceError() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.ERROR);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.ERROR, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	// When the gateway client is disconnected, the result is FAILED_DEVICENOTCONNECTED and no
	// reconfigure call is made.
	@Test
	public void testReconfigureLanDeviceNotConnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	// A missing driver gives FAILED_DRIVERNOTFOUND before the connection check.
	@Test
	public void testReconfigureLanDeviceDriverNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	// A missing device gives FAILED_DEVICENOTFOUND and stops the run before the driver lookup.
	@Test
	public void testReconfigureLanDeviceDeviceNotFound() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(null);
		PowerMock.replayAll();

		Assert.assertEquals(ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND, lanDeviceService.reconfigureLanDeviceAsAdmin(1));

		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, incorrect configuration, then invoke reconfigure
	 * Expected: data is read from db and driver and function returns
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithIncorrectConfiguration() {
		// verifyLanDevicesConfiguration resolves the gateway client by MAC and lists its devices
		// that are not deleted. For each device it runs the admin-style configuration check:
		// reload by id, get the driver, check the connection, check the configuration. An
		// INCORRECT result starts a full reconfiguration, which repeats those lookups and saves
		// the entity after an OK.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.INCORRECT);
		// The second lookup by id and the second driver belong to the reconfiguration step, which
		// loads its own copy instead of reusing the check's driver.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice reconfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(reconfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(reconfigurationDriver.reconfigure(lanDevice)).andReturn(GenericLanDevice.ConfigurationStatus.OK);
		EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(lanDevice)).andReturn(lanDevice);
		PowerMock.replayAll();

		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");

		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, correct configuration, gateway client is connected
	 * Expected: data is read from db and driver and function returns; no reconfiguration will be done
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithCorrectConfiguration() {
		// A CORRECT check ends the work for this device. No reconfigure or update call is
		// recorded.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		GenericLanDevice checkConfigurationDriver = PowerMock.createMock(GenericLanDevice.class);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(checkConfigurationDriver);
		EasyMock.expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);
		EasyMock.expect(checkConfigurationDriver.checkConfiguration(lanDevice)).andReturn(CheckConfigurationStatus.CORRECT);
		PowerMock.replayAll();

		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");

		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with NOT registered gateway client
	 * Expected: after 1st query function returns; no other repository method will be invoked
	 */
	@Test
	public void verifyLanDevicesConfigurationForNoneRegistredGatewayClient() {
		// An unknown gateway client MAC ends the run after the first query.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(null);
		PowerMock.replayAll();

		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");

		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client; query to lanDevice returns empty list
	 * Expected: after 2nd query function returns; no other repository method will be invoked
	 */
	@Test
	public void verifyLanDevicesConfigurationForGatewaclientWithoutAnyDevices() {
		// A gateway client without devices ends the run after the listing.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());  
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		PowerMock.replayAll();

		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");

		PowerMock.verifyAll();
	}

	/**
	 * Test case: function is invoked with registered gateway client having 1 device; found device in db, no driver for device
	 * Expected: after 3rd query function returns; returns after getting null as driver instance
	 */
	@Test
	public void verifyLanDevicesConfigurationForDeviceWithEmptyDriver() {
		// A null driver during the check stops the work for this device before the connection is
		// checked.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(TestDataUtils.prepareGatewaClientEntity());
		List<LanDeviceEntity> lanDevices = new ArrayList<>();
		LanDeviceEntity lanDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
		lanDevices.add(lanDevice);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(1)).andReturn(lanDevice);
		EasyMock.expect(deviceDriverFactory.getDriver(lanDevice)).andReturn(null);
		PowerMock.replayAll();

		lanDeviceService.verifyLanDevicesConfiguration("00:1A:B6:00:0B:B5");

		PowerMock.verifyAll();
	}

    // VERIFY LAN DEVICES CONFIGURATION
    @Test
    public void verifyLanDevicesConfigurationForNotConnectedDevice() {

        // given
        String gatewayClientMac = "00:1A:B6:00:0B:B5";
        // The id of the only device, which the service uses to reload it before checking.
        int lanDeviceId = 1;

        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity lanDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(lanDevice1);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(lanDevices);

        EasyMock.expect(lanDeviceDAO.findLanDeviceById(lanDeviceId)).andReturn(lanDevice1);
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice1)).andReturn(driver1);

        // A disconnected gateway client stops the check before checkConfiguration, so no
        // reconfiguration happens either.
        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(false);

        PowerMock.replayAll();

        //when
        lanDeviceService.verifyLanDevicesConfiguration(gatewayClientMac);

        //then
        PowerMock.verifyAll();
    }

    // Two devices are processed in list order. The first checks CORRECT and is left alone. The
    // second checks INCORRECT and is reconfigured, using a third driver from a new getDriver call,
    // and then saved. A problem with one device does not stop the loop.
    @Test
    public void verifyLanDevicesConfigurationForDeviceWithFirstDeviceCorrectAndSecondDeviceIncorrect() {

        // given
        String gatewayClientMac = "00:1A:B6:00:0B:B5";

        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(gatewayClientMac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity lanDevice1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        LanDeviceEntity lanDevice2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevice2.setLanDeviceId(2);
        lanDevices.add(lanDevice1);
        lanDevices.add(lanDevice2);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false))
                .andReturn(lanDevices);

        // for first device
        // check configuration -> CORRECT
        // => reconfigure not called
        int lanDeviceId1 = 1;
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(lanDeviceId1)).andReturn(lanDevice1);
        GenericLanDevice driver1 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice1)).andReturn(driver1);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver1.checkConfiguration(lanDevice1)).andReturn(CheckConfigurationStatus.CORRECT);

        // for second device
        // check configuration -> INCORRECT
        // => reconfigure called
        int deviceId2 = 2;
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(deviceId2)).andReturn(lanDevice2);
        GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice2)).andReturn(driver2);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver2.checkConfiguration(lanDevice2)).andReturn(CheckConfigurationStatus.INCORRECT);

        // reconfigure
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(deviceId2)).andReturn(lanDevice2);
        // The reconfiguration gets its own driver instance, which is a different mock from the one
        // used for the check.
        GenericLanDevice driver3 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevice2)).andReturn(driver3);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(gatewayClientMac)).andReturn(true);
        EasyMock.expect(driver3.reconfigure(lanDevice2)).andReturn(GenericLanDevice.ConfigurationStatus.OK);

        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(lanDevice2)).andReturn(lanDevice2);

        PowerMock.replayAll();

        //when
        lanDeviceService.verifyLanDevicesConfiguration(gatewayClientMac);

        //then
        PowerMock.verifyAll();
    }

    // UPDATE LAN DEVICES VERSION
    @Test
    public void testUpdateLanDevicesVersionSuccessfully() {
        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        // updateLanDevicesVersion runs only when setUpdateVersionOnConnect(true) is set. It
        // resolves the gateway client by MAC and lists its devices that are not deleted. For each
        // device with a driver and a connected gateway client, it reads the version from the
        // driver and saves the entity with that version in a transaction.
        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        LanDeviceEntity devEntity2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntity2.setLanDeviceId(2);
        lanDevices.add(devEntity1);
        lanDevices.add(devEntity2);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        // for first device
        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity1)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        // The version string from the driver is copied onto the entity. The expected update below
        // differs from the stored fixture only in this field.
        EasyMock.expect(driver.getVersion(devEntity1)).andReturn("1.1");

        LanDeviceEntity devEntityUpdate1 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate1.setVersion("1.1");
        // Matched by equality, so the service must save the entity with version "1.1" and no other
        // change.
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate1)).andReturn(devEntityUpdate1);

        // for second device
        GenericLanDevice driver2 = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity2)).andReturn(driver2);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver2.getVersion(devEntity2)).andReturn("1.2");

        LanDeviceEntity devEntityUpdate2 = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate2.setLanDeviceId(2);
        devEntityUpdate2.setVersion("1.2");
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate2)).andReturn(devEntityUpdate2);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // The transactional update returns null. The service logs nothing through the event log and
    // carries on, since no further call is recorded.
    @Test
    public void testUpdateLanDevicesVersionFailureDatabaseUpdate() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        EasyMock.expect(driver.getVersion(devEntity)).andReturn("1.1");

        LanDeviceEntity devEntityUpdate = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        devEntityUpdate.setVersion("1.1");
        // A null save result must not cause any other call or an exception.
        EasyMock.expect(lanDeviceDAO.updateLanDeviceWithTransaction(devEntityUpdate)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // A null version from the driver means nothing to save, and no update is recorded.
    @Test
    public void testUpdateLanDevicesVersionFailureGetVersion() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(true);

        // Null here skips the save for this device.
        EasyMock.expect(driver.getVersion(devEntity)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // When the gateway client is not connected, getVersion is never asked and nothing is saved.
    @Test
    public void testUpdateLanDevicesVersionGatewacClientNotConnected() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);

        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(driver);

        // The connection is checked after the driver lookup. A false answer skips the version
        // read.
        EasyMock.expect(gatewayClientService.isGatewayClientConnected(mac)).andReturn(false);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // A missing driver skips the device before the connection check.
    @Test
    public void testUpdateLanDevicesVersionFailureGetDriver() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        LanDeviceEntity devEntity = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        lanDevices.add(devEntity);
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        // Null here means no connection or version call is recorded for this device.
        EasyMock.expect(deviceDriverFactory.getDriver(devEntity)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // An empty device list ends the run after the listing.
    @Test
    public void testUpdateLanDevicesVersionForNoneDevices() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = new ArrayList<LanDeviceEntity>();
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // A null device list is handled like an empty one: no iteration and no exception.
    @Test
    public void testUpdateLanDevicesVersionForNullDevices() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac))
                .andReturn(TestDataUtils.prepareGatewaClientEntity());

        List<LanDeviceEntity> lanDevices = null;
        EasyMock.expect(lanDeviceDAO.findLanDevicesByGatewacClientId(1, false)).andReturn(lanDevices);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // An unknown gateway client ends the run after the lookup by MAC.
    @Test
    public void testUpdateLanDevicesVersionForNoneRegisteredgatewayClient() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(true);

        String mac = "00:1A:B6:00:0B:B5";
        EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(null);

        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion(mac);

        // then
        PowerMock.verifyAll();
    }

    // With the flag off, the service returns at once. Not even the gateway client lookup is
    // recorded.
    @Test
    public void testUpdateLanDevicesVersionDisabled() {

        // given
        lanDeviceService.setUpdateVersionOnConnect(false);

        // replayAll with nothing recorded turns any call on any mock into a failure.
        PowerMock.replayAll();

        // when
        lanDeviceService.updateLanDevicesVersion("00:1A:B6:00:0B:B5");

        // then
        PowerMock.verifyAll();
    }

    // GET LAN DEVICE BASIC
    @Test
    public void testGetLanDevice() throws InvalidSessionException {

        // given
        int lanDeviceId = 1;

        // getLanDevice checks the login twice, loads the device by id, and converts it in the same
        // way as getLanDevices. The conversion uses the driver's firmware state and
        // connection-check URL, the product type, the video stream parameters and two
        // live-connection lookups by gateway serial.
        authUtils.ensureLoggedIn();
        EasyMock.expectLastCall().times(2);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1).times(2);

        LanDeviceEntity lanDevicesEntity = TestDataUtils.prepareLanDeviceEntity(true, true, true);
        ProductEntity productEntity = new ProductEntity();
        productEntity.setProductId(1);
        productEntity.setName("productName");
        productEntity.setCode("productCode");
        productEntity.setProductfeatures(new HashSet<>());
        lanDevicesEntity.setProduct(productEntity);
        EasyMock.expect(lanDeviceDAO.findLanDeviceById(lanDeviceId)).andReturn(lanDevicesEntity);

        // Two lookups by the fixture's gateway serial, with null meaning no live gateway device.
        EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        // The driver is matched on the loaded entity, and its answers fill firmwareUpToDate and
        // connCheckUrl on the result.
        EasyMock.expect(deviceDriverFactory.getDriver(lanDevicesEntity)).andReturn(driver);
        EasyMock.expect(driver.isFirmwareUpToDate(lanDevicesEntity)).andReturn(true);
        EasyMock.expect(driver.getConnCheckUrl()).andReturn("/driver1");

        EasyMock.expect(productManagementService.getDeviceProductType(1))
                .andReturn(DeviceProduct.DeviceProductType.BASIC);
        EasyMock.expect(videoStreamService.getVideoStreamPameters(1, true))
                .andReturn(new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK));

        PowerMock.replayAll();

        // when
        LanDevice lanDevices = lanDeviceService.getLanDevice(1, null);

        // then
        LanDevice expectedRespone = TestDataUtils.prepareLanDevice(true, true, false, false);

        // The expected parameters are those held by the fixture from prepareLanDeviceEntity(true,
        // true, true). The stored settings come first, with equal local and remote values. They
        // are followed by the path, snapshot and resolution entries, whose remote value is null.
        // The list order must match the order the service produces.
        List<LanDeviceParam> params = new ArrayList<LanDeviceParam>();
        params.add(new LanDeviceParam("viewer_user", "viewer", "viewer"));
        params.add(new LanDeviceParam("viewer_pass", "NgbE78eBUB", "NgbE78eBUB"));
        params.add(new LanDeviceParam("system_ledoff", "OFF", "OFF"));
        params.add(new LanDeviceParam("privacy_button", "ON", "ON"));
        params.add(new LanDeviceParam("motion_detection", "OFF", "OFF"));
        params.add(new LanDeviceParam("alarm_limit", "15", "15"));
        params.add(new LanDeviceParam("record_video", "OFF", "OFF"));
        params.add(new LanDeviceParam("video_recording_duration", "30", "30"));
        params.add(new LanDeviceParam("email_notification_0", "q1@mail.com", "q1@mail.com"));
        params.add(new LanDeviceParam("email_notification_1", "q2@mail.com", "q2@mail.com"));
        params.add(new LanDeviceParam("path", "video2.mjpg", null));
        params.add(new LanDeviceParam("path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path", "video2.mjpg", null));
        params.add(new LanDeviceParam("snapshot_path_low", "video.mjpg", null));
        params.add(new LanDeviceParam("resolution", "640x480", null));
        params.add(new LanDeviceParam("resolution_low", "320x240", null));
        expectedRespone.setLanDeviceParams(params);
        expectedRespone.setHasHome(false);
        expectedRespone.setHasPan(false);
        expectedRespone.setHasTilt(false);
        expectedRespone.setHasZoom(false);
        expectedRespone.setHasIllumination(false);
        // Motion detection, LED control and privacy button are expected true for this fixture,
        // while the other capability flags stay false.
        expectedRespone.setHasMotionDetection(true);
        expectedRespone.setHasLedControl(true);
        expectedRespone.setHasAudioDetection(false);
        expectedRespone.setNeedsRestartAfterNetworkChanges(false);
        expectedRespone.setHasPrivacyButtonControl(true);
        expectedRespone.setFirmwareUpToDate(true);
        expectedRespone.setConnCheckUrl("/driver1");
        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.setProductId(1);
        deviceProduct.setName("productName");
        deviceProduct.setCode("productCode");
        deviceProduct.setType(DeviceProduct.DeviceProductType.BASIC);
        deviceProduct.setFeatures(new HashMap<>());
        expectedRespone.setProduct(deviceProduct);

        // verifyAll runs before the assertion here, so an unexpected call is reported before a
        // value mismatch.
        PowerMock.verifyAll();
        Assert.assertEquals(expectedRespone, lanDevices);
    }

    // HELPER METHODS
    private LanDeviceEntity createLanDevice(Integer lanDeviceId, String name, String userEmail, String language) {
        // Builds a device for the notification tests: an owner with the given email and language
        // and deleted set to 0, plus a product with an empty feature set. Features are then added
        // with addDeviceFeature.
        UserEntity userEntity = new UserEntity();
        userEntity.setEmail(userEmail);
        userEntity.setLanguage(language);
        userEntity.setDeleted(0);

        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(lanDeviceId);
        device.setName(name);
        device.setUser(userEntity);

        ProductEntity product = new ProductEntity();
        product.setProductfeatures(new HashSet<ProductfeatureEntity>());
        device.setProduct(product);

        return device;
    }

    // Adds one product feature to the device and first creates an empty product if the device has
    // none, so the service can read the value by feature code.
    private void addDeviceFeature(LanDeviceEntity lanDevice, DeviceFeatureCode featureEnum, String value) {
        if (lanDevice.getProduct() == null) {
            ProductEntity product = new ProductEntity();
            product.setProductfeatures(new HashSet<ProductfeatureEntity>());
            lanDevice.setProduct(product);
        }

        // The feature gets a null id and the enum's name as both its second and third constructor
        // arguments. This is how the service is expected to find it by code.
        FeatureEntity feature = new FeatureEntity(null, featureEnum.name(), featureEnum.name());

        ProductfeatureEntity productfeature = new ProductfeatureEntity();
        productfeature.setFeature(feature);
        productfeature.setFeatureValue(value);

        lanDevice.getProduct().getProductfeatures().add(productfeature);
    }

    // Builds the User DTO the service is expected to pass to sendEmail. It has the owner's email
    // and language, deleted false and mailing false.
    private User createUser(String email, String language) {
        User user = new User();
        user.setEmail(email);
        user.setLanguage(language);
        user.setDeleted(false);
        user.setMailing(false);
        return user;
    }

    // getStatus returns a map from device id to LanDeviceStatus for the user's owned and shared
    // devices. The first constructor argument is whether eventDAO finds an active event. The
    // second is whether the illumination parameter is ON. The third is whether the configuration
    // status is FIRMWARE_UPGRADE. The fourth is the stored upgrade status.
    @Test
    public void testGetStatusForSomeDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        // The user id is read twice, once for the owned query and once for the shared query.
        expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        devices.add(createLanDeviceEntity(1, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(2, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        devices.add(createLanDeviceEntity(3, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        devices.add(createLanDeviceEntity(4, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));
        // Owned devices are queried with deleted false and no type filter, and shared devices with
        // a null type.
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);
        expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, null)).andReturn(new ArrayList<LanDeviceEntity>());
        // Devices 1 and 2 have no active event and devices 3 and 4 have one, so the first status
        // argument is false, false, true, true.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        expect(eventDAO.getActiveEvent(2)).andReturn(null);
        expect(eventDAO.getActiveEvent(3)).andReturn(new EventEntity());
        expect(eventDAO.getActiveEvent(4)).andReturn(new EventEntity());

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        // Device 1 has illumination OFF, no upgrade in progress, no event and SUCCESS, so every
        // flag is false.
        expectedResponse.put(1, new LanDeviceStatus(false, false, false, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(2, new LanDeviceStatus(false, true, false, LanDevice.FirmwareUpgradeStatus.FAILURE));
        expectedResponse.put(3, new LanDeviceStatus(true, false, true, LanDevice.FirmwareUpgradeStatus.SUCCESS));
        expectedResponse.put(4, new LanDeviceStatus(true, true, true, LanDevice.FirmwareUpgradeStatus.FAILURE));
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // Empty owned and shared lists give an empty map, and no event lookup is made.
    @Test
    public void testGetStatusForNoneDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(devices);
        expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, null)).andReturn(new ArrayList<LanDeviceEntity>());

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // Null lists from both queries are handled like empty ones and give an empty map, not an
    // exception.
    @Test
    public void testGetStatusForNullDevices() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1).times(2);
        // Null from the owned query is also covered here.
        expect(lanDeviceDAO.findLanDevicesByUserId(1, false)).andReturn(null);
        expect(lanDeviceDAO.findLanDevicesSharedWithUser(1, null)).andReturn(null);

        Map<Integer, LanDeviceStatus> expectedResponse = new HashMap<Integer, LanDeviceStatus>();
        replayAll();
        // when
        Map<Integer, LanDeviceStatus> response = lanDeviceService.getStatus();
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // Builds a status test device with an illumination parameter, a configuration status and an
    // upgrade status.
    private LanDeviceEntity createLanDeviceEntity(Integer lanDeviceId, boolean illuminationEnabled, boolean firmwareUpgradeInProgress, LanDevice.FirmwareUpgradeStatus firmwareUpgradeStatus) {
        LanDeviceEntity device = new LanDeviceEntity();
        device.setLanDeviceId(lanDeviceId);

        // The illumination flag becomes the string parameter "ON" or "OFF", with the same local
        // and remote value.
        String value = illuminationEnabled ? "ON" : "OFF";
        Utils.addDeviceParam(device, "illumination", value, value);

        // The FIRMWARE_UPGRADE configuration status is what getStatus reads as an upgrade in
        // progress. OK means no upgrade is running.
        device.setConfigurationStatus(firmwareUpgradeInProgress ? LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE : LanDevice.LanDeviceConfigurationStatus.OK);
        device.setUpgradeStatus(firmwareUpgradeStatus);
        return device;
    }

    // checkRssi loads the caller's device, checks that its gateway client is connected, then asks
    // the driver for the signal value. SUCCESS carries the driver's number, 83 here.
    @Test
    public void testCheckRssiSuccessfully() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        // Here the connection check comes before the driver lookup, which is the reverse of the
        // configuration checks above.
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        // The driver's integer is placed unchanged in the Rssi response.
        expect(driver.checkRSSI(device)).andReturn(83);
        replayAll();

        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.SUCCESS, 83);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // A connected gateway but no driver gives FAILED_DRIVERNOTFOUND with a null value.
    @Test
    public void testCheckRssiFailureDriverNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        expect(deviceDriverFactory.getDriver(device)).andReturn(null);
        replayAll();

        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // A disconnected gateway client gives FAILED_DEVICEDISCONNECTED. No getDriver call is
    // recorded, so the driver is never looked up.
    @Test
    public void testCheckRssiFailureDeviceDisconnected() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(TestDataUtils.prepareBrickcomLanDeviceEntity(true, true, false));
        // False here ends the call before the driver factory is asked.
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // A device that does not belong to the user gives FAILED_DEVICENOTFOUND with a null value.
    @Test
    public void testCheckRssiFailureNotFoundDevice() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND, null);
        Rssi response = lanDeviceService.checkRssi(1);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // A null id gives FAILED_INVALIDDEVICEID right after the login check, with no user id or DAO
    // call.
    @Test
    public void testCheckRssiFailureInvalidId() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        replayAll();
        // when
        Rssi expectedResponse = new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID, null);
        // Null is the invalid id. The service has to check it before using it in any lookup.
        Rssi response = lanDeviceService.checkRssi(null);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // upgradeFirmware loads the caller's device, gets its driver and confirms the firmware is out
    // of date. It then checks the connection, saves the device as FIRMWARE_UPGRADE with the system
    // date as upgrade date, and runs the driver upgrade. It logs the result and saves again with
    // configuration status OK and the upgrade status.
    @Test
    public void testUpgradeFirmwareSuccessfully() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        // The first save marks the upgrade as in progress before the driver starts, so getStatus
        // can report it while the upgrade runs.
        LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 5);
        expect(systemSupport.getCurrentDate()).andReturn(firmwareUpgradeDate);
        firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice)).andReturn(firmwareUpgradeInProgresDevice);

        // A true result from the driver leads to UpgradeFirmwareStatus.SUCCESS in the log and in
        // the return value.
        expect(driver.upgradeFirmware(device)).andReturn(true);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.SUCCESS.name(), null);

        // The second save restores the OK configuration status, records SUCCESS and keeps the
        // upgrade date from the first save.
        LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
        firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice)).andReturn(firmwareUpgradedDevice);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.SUCCESS, response);
        verifyAll();
    }

    // The driver reports failure with false. The service logs ERROR, stores the upgrade status
    // FAILURE with configuration status OK, and returns ERROR.
    @Test
    public void testUpgradeFirmwareFailure() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(true);

        LanDeviceEntity firmwareUpgradeInProgresDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradeInProgresDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        Date firmwareUpgradeDate = Utils.constructDate(2012, 1, 11, 10, 4, 5);
        expect(systemSupport.getCurrentDate()).andReturn(firmwareUpgradeDate);
        firmwareUpgradeInProgresDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradeInProgresDevice)).andReturn(firmwareUpgradeInProgresDevice);

        // False here becomes ERROR in the event log and in the return value.
        expect(driver.upgradeFirmware(device)).andReturn(false);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", UpgradeFirmwareStatus.ERROR.name(), null);

        LanDeviceEntity firmwareUpgradedDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        firmwareUpgradedDevice.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        firmwareUpgradedDevice.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
        firmwareUpgradedDevice.setUpgradeDate(firmwareUpgradeDate);
        expect(lanDeviceDAO.updateLanDeviceWithTransaction(firmwareUpgradedDevice)).andReturn(firmwareUpgradedDevice);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.ERROR, response);
        verifyAll();
    }

    // A disconnected gateway client is logged as FAILED_DEVICEDISCONNECTED and returned. Neither
    // save nor the upgrade is attempted.
    @Test
    public void testUpgradeFirmwareDeviceDisconected() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(false);

        // The connection is checked after the firmware state, so an up-to-date device never
        // reaches this check.
        expect(gatewayClientService.isGatewayClientConnected("00:1A:B6:00:0B:B5")).andReturn(false);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_DEVICEDISCONNECTED", null);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, response);
        verifyAll();
    }

    // Firmware that is already current is logged as FAILED_FIRMWAREISUPTODATE and returned before
    // any connection check.
    @Test
    public void testUpgradeUpToDateFirmware() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
        expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
        expect(driver.isFirmwareUpToDate(device)).andReturn(true);

        // The event names the device's MAC and IP even though the request was refused.
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_FIRMWAREISUPTODATE", null);

        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, response);
        verifyAll();
    }

    // A missing driver is logged as FAILED_DRIVERNOTFOUND with the device's MAC and IP.
    @Test
    public void testUpgradeFirmwareDriverNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);

        expect(deviceDriverFactory.getDriver(device)).andReturn(null);
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "00:02:D1:06:CD:80", "192.168.21.138", "FAILED_DRIVERNOTFOUND", null);
        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, response);
        verifyAll();
    }

    // A device that does not belong to the user is logged with empty MAC and IP and a message that
    // names the requested id.
    @Test
    public void testUpgradeFirmwareDeviceNotFound() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);

        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        // Empty strings rather than nulls are passed here, unlike the removal path, and the
        // message text must match exactly.
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", "FAILED_DEVICENOTFOUND", "Attempt to make upgrade for device with lanDeiceId=1.");


        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(1);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND, response);
        verifyAll();
    }

    // A null id is logged as FAILED_INVALIDDEVICEID with "null" in the message and returned
    // without any user or DAO call.
    @Test
    public void testUpgradeFirmwareInvelidDeviceId() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();

        // The message shows the null id as text, the result of string concatenation with null.
        eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, "", "", "FAILED_INVALIDDEVICEID", "Attempt to make upgrade for device with lanDeiceId=null.");


        replayAll();

        // when
        UpgradeFirmwareStatus response = lanDeviceService.upgradeFirmware(null);
        // then
        assertEquals(UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID, response);
        verifyAll();
    }

    // An InvalidSessionException thrown by ensureLoggedIn passes out of upgradeFirmware. The test
    // passes on that exception, so the verifyAll below it is never reached.
    @Test(expected = InvalidSessionException.class)
    public void testUpgradeFirmwareUserNotLoggedIn() throws InvalidSessionException {
        // given
        authUtils.ensureLoggedIn();
        // andThrow on the last void call makes the login guard fail on its first use.
        expectLastCall().andThrow(new InvalidSessionException());
        replayAll();
        // when
        lanDeviceService.upgradeFirmware(1);
        // then
        verifyAll();
    }

    // checkDeviceTrialProduct first turns the activation code into a MAC. A null MAC means the
    // code is wrong and gives FAILED_CODEINCORRECT, with no parameter or DAO call.
    @Test
    public void testCheckDeviceTrialProductWithIncorrectActivationCode() throws InvalidSessionException {
        // given
        expect(activationCodeHandler.getMacAddress("activationCode")).andReturn(null);
        replayAll();
        // when
        CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
        CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
        // then
        assertEquals(expectedResponse, response);
        verifyAll();
    }

	// For a MAC that has no stored device, a trial is possible. With the AUTOMATIC_TRIAL user
	// feature "ON", the response is SUCCESS with both flags true.
	@Test
	public void testCheckDeviceTrialProductForNewCamera() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		// The MAC prefix parameter is read, and the decoded MAC does not start with it, so the
		// check goes on to the device lookup.
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOn() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// With AUTOMATIC_TRIAL "OFF", a trial is still possible but is not automatic, so the second
	// flag is false.
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureOff() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("OFF");
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// A missing AUTOMATIC_TRIAL value counts as not automatic, the same as "OFF".
	@Test
	public void testCheckDeviceTrialProductForNewCameraWithAutomaticTrialFeatureNull() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(null);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn(null);
		PowerMock.replayAll();
		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");
		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, false);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// A device that exists but has a null trialProductDate is treated like a new camera: the trial
	// is possible and the automatic flag follows the feature.
	@Test
	public void testCheckDeviceTrialProductForCameraTrialNotUsed() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setTrialProductDate(null);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// A device whose trial has started reports that no new trial is possible. The trial window
	// runs from trialProductDate to trialProductDate plus the trial product's "1m" validity.
	// trialPassed is false because the device's current product type is still TRIAL.
	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoing() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		// The user id chooses which trial product is fetched, and its LANDEVICE_VALIDITY gives the
		// window length.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		// The product type is read by device id with the flag false. TRIAL here means the trial is
		// still running.
		EasyMock.expect(productManagementService.getDeviceProductType(1, false)).andReturn(DeviceProduct.DeviceProductType.TRIAL);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		// One month after the trial start at the same day, which is the "1m" validity added to
		// trialProductDate.
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(false);
		expectedResponse.setAutomaticTrial(true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// Same trial window, but the device now has a PREMIUM product, so trialPassed is true.
	@Test
	public void testCheckDeviceTrialProductForCameraTrialPassed() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn("1m");

		// Any type other than TRIAL marks the trial as passed. PREMIUM is the case tested here.
		EasyMock.expect(productManagementService.getDeviceProductType(1, false)).andReturn(DeviceProduct.DeviceProductType.PREMIUM);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
		expectedResponse.setPossibleTrial(false);
		expectedResponse.setTrialDateValidFrom(trialProductDate);
		expectedResponse.setTrialDateValidTo(Utils.constructDate(2012, 3, 28));
		expectedResponse.setTrialPassed(true);
		expectedResponse.setAutomaticTrial(true);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// The trial product has no validity feature, so the window cannot be computed. The result is
	// ERROR with no trial fields set, and the product type is never read.
	@Test
	public void testCheckDeviceTrialFailureFindDeviceValidityProductFeature() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		ProductEntity trialProduct = new ProductEntity(3);
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(trialProduct);

		// Null here stops the check before getDeviceProductType.
		EasyMock.expect(productManagementService.getFeatureValue(3, DeviceFeatureCode.LANDEVICE_VALIDITY)).andReturn(null);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// The trial product cannot be found, which also gives ERROR before any validity read.
	@Test
	public void testCheckDeviceTrialProductForCameraTrialOngoingFailureFindTrialProduct() throws InvalidSessionException {
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("deviceMacAddress");
		EasyMock.expect(parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES)).andReturn("00:1A:B6");
		EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL)).andReturn("ON");

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		Date trialProductDate = Utils.constructDate(2012, 2, 28);
		device.setTrialProductDate(trialProductDate);
		EasyMock.expect(lanDeviceDAO.findLatestLanDeviceByMac("deviceMacAddress")).andReturn(device);

		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);

		// Null from getProduct is the failure here. No feature lookup is recorded after it.
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.TRIAL)).andReturn(null);

		PowerMock.replayAll();

		CheckDeviceTrialProductResponse response = lanDeviceService.checkDeviceTrialProduct("activationCode");

		CheckDeviceTrialProductResponse expectedResponse = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);

		Assert.assertEquals(expectedResponse, response);

		PowerMock.verifyAll();
	}

	// manageDevicesProduct finds devices whose validity ended one day before the system date, at
	// the same time of day. It applies each product's LANDEVICE_VALIDITY_END_ACTION. For LOCK with
	// no dedicated template, the owner gets the default CAMERA_VALIDITY_EXPIRED mail. The second
	// device has LOCK but no LANDEVICE_VALIDITY feature, and only one mail is recorded, so that
	// device gets no mail.
	@Test
	public void testManageDevicesProductWithLockAndSendDefaultNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		// The system date is read once on the LOCK path. The DOWNGRADE tests read it twice.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		// One day before the system date at the same time, which is the validTo value the DAO is
		// queried with.
		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		// ProductBuilder builds a product entity carrying the given device features, here the end
		// action and a 30-day validity.
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);

		// This device has the same end action and owner but no validity feature. With only one
		// mail recorded, the service must leave it alone.
		LanDeviceEntity deviceBasic = new LanDeviceEntity();
		deviceBasic.setLanDeviceId(2);
		deviceBasic.setUser(user);
		deviceBasic.setValidTo(exceededValidTo);
		deviceBasic.setName("cameraName");
		ProductBuilder productBuilderBasic = new ProductBuilder();
		productBuilderBasic.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		deviceBasic.setProduct(productBuilderBasic.getProduct());
		devices.add(deviceBasic);

		// Both devices are returned by one query, so the filtering happens in the service and not
		// in the DAO.
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		// With no VALIDITY_EXPIRED_EMAIL_TEMPLATE feature, the service falls back to
		// EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, using the camera name and
		// the validity end date as placeholders.
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// LOCK with a VALIDITY_EXPIRED_EMAIL_TEMPLATE feature: the feature's value, "code", is used as
	// the template instead of the default code.
	@Test
	public void testManageDevicesProductWithLockAndSendDedicatedNotificatonEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "LOCK");
		// The dedicated template feature takes priority over the default code.
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// DOWNGRADE assigns the BASIC product to the device, stamps productDate with the system date,
	// keeps validTo, saves, logs the change with device id 1 and the basic product id 2, and sends
	// the default expiry mail.
	@Test
	public void testManageDevicesProductWithDowngradeAndSendDefaultNotificationEmail() throws InvalidSessionException {
		Date currentDate = Utils.constructDate(2012, 3, 1, 9, 29, 57);
		// Two system date reads: one for the query cut-off and one for productDate.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = Utils.constructDate(2012, 2, 29, 9, 29, 57);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder(1, "productName", "productCode");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);

		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		// The BASIC product is fetched with 1 as the first argument and becomes the device's
		// product.
		EasyMock.expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		// validTo stays at the expired value. Downgrading changes the product, not the validity
		// end.
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);
		EasyMock.expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		// The log records the new product id 2, not the id of the expired product.
		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		EasyMock.expect(emailNotificationService.sendEmail(user.toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// DOWNGRADE with a dedicated template: the product switch is the same as above, and the mail
	// uses the template value "code".
	@Test
	public void testManageDevicesProductWithDowngradeAndSendDedicatedNotificationEmail() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// The device stores video_quality "BEST", and the basic product caps MAX_VIDEO_QUALITY at
	// "GOOD". After the downgrade and the mail, the service reloads the device for its owner,
	// confirms the driver supports video_quality, and sets "GOOD" on the camera. A SUCCESS from
	// the camera ends the work.
	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithSuccesffulUpdateOnCamera() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		// The current quality, above the new product's cap, is what leads to the extra camera
		// update.
		device.setParam("video_quality", "BEST");
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		// The cap comes from the new product's features, so the downgrade must look at the product
		// it has just assigned.
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		// The device is reloaded by id and owner id 1, the same route an owner's parameter update
		// takes.
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		expect(driver.getSupportedSettings()).andReturn(supportedParams);

		// The camera update is matched against the downgraded entity, so it has to carry the basic
		// product and the new productDate.
		expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(UpdateSettingStatus.SUCCESS);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// The camera rejects the change with ERROR. The service then stores video_quality as "GOOD"
	// for both local and remote value in the database through a second updateLanDevice. The
	// capture takes that argument so verifyDevice can compare it field by field.
	@Test
	public void testManageDevicesProductWithDowngradeProductAndDowngradeVideoQualityWithFailureUpdateOnCamera() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		expect(driver.getSupportedSettings()).andReturn(supportedParams);

		// ERROR from the camera leads to the database-only change of the parameter.
		expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(UpdateSettingStatus.ERROR);

		LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
		expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
		expectedDowngradedVideoQualityDevice.setName("cameraName");
		expectedDowngradedVideoQualityDevice.setUser(user);
		expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
		expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
		// Local and remote values are both set to the capped quality, so the stored state does not
		// wait for a confirmation from the camera.
		expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
		expectedDowngradedVideoQualityDevice.setProductDate(currentDate);

		// The captured argument is checked afterwards with verifyDevice instead of by equality
		// inside the expectation.
		Capture<LanDeviceEntity> downgradedVideoQualityDevice = Capture.newInstance();
		expect(lanDeviceDAO.updateLanDevice(capture(downgradedVideoQualityDevice))).andReturn(expectedDowngradedVideoQualityDevice);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();

		// verifyDevice from the test Utils compares the expected entity with the captured one
		// after verifyAll has confirmed the call happened.
		Assert.assertTrue(verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice.getValue()));
	}

	// Same as the camera failure case, but the database update of the quality also returns null.
	// The service must still make that call with the capped value and then stop without any
	// further call.
	@Test
	public void testManageDevicesProductWithDowngradeProductAndFailureDowngradeVideoQualityOnCameraAndInDatabse() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		UserEntity user = new UserEntity();
		user.setId(1);
		user.setDeleted(0);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(user);
		device.setValidTo(exceededValidTo);
		device.setName("cameraName");
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE, "code");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		device.setParam("video_quality", "BEST");
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductBuilder basicProduct = new ProductBuilder(2, "basic", "basic");
		basicProduct.setDeviceFeature(DeviceFeatureCode.MAX_VIDEO_QUALITY, "GOOD");
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct.getProduct());

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setName("cameraName");
		updatedDevice.setUser(user);
		updatedDevice.setProduct(basicProduct.getProduct());
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);

		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(updatedDevice);

		productManagementService.logDeviceproduct(1, 2);

		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("%CAMERANAME%", "cameraName");
		placeholders.put("%EXPIRYDATE%", "2012-02-29");
		expect(emailNotificationService.sendEmail(user.toDTO(), "code", placeholders, null)).andReturn(true);

		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		Set<String> supportedParams = new HashSet<>();
		supportedParams.add("video_quality");
		expect(driver.getSupportedSettings()).andReturn(supportedParams);

		expect(driver.updateSingleSetting(updatedDevice, "video_quality", "GOOD")).andReturn(UpdateSettingStatus.ERROR);

		LanDeviceEntity expectedDowngradedVideoQualityDevice = new LanDeviceEntity();
		expectedDowngradedVideoQualityDevice.setLanDeviceId(1);
		expectedDowngradedVideoQualityDevice.setName("cameraName");
		expectedDowngradedVideoQualityDevice.setUser(user);
		expectedDowngradedVideoQualityDevice.setProduct(basicProduct.getProduct());
		expectedDowngradedVideoQualityDevice.setValidTo(exceededValidTo);
		expectedDowngradedVideoQualityDevice.setParam("video_quality", "GOOD", "GOOD");
		expectedDowngradedVideoQualityDevice.setProductDate(currentDate);

		Capture<LanDeviceEntity> downgradedVideoQualityDevice = Capture.newInstance();
		// Null here is the second failure. Nothing else is recorded after it.
		expect(lanDeviceDAO.updateLanDevice(capture(downgradedVideoQualityDevice))).andReturn(null);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();

		Assert.assertTrue(verifyDevice(expectedDowngradedVideoQualityDevice, downgradedVideoQualityDevice.getValue()));
	}

	// DOWNGRADE whose save returns null stops before logging the product change and before any
	// mail.
	@Test
	public void testManageDevicesProductWithDowngradeFailureUpdateDatabase() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(new UserEntity(1));
		device.setValidTo(exceededValidTo);
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		ProductEntity basicProduct = new ProductEntity(2);
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(basicProduct);

		LanDeviceEntity updatedDevice = new LanDeviceEntity();
		updatedDevice.setLanDeviceId(1);
		updatedDevice.setUser(new UserEntity(1));
		updatedDevice.setProduct(basicProduct);
		updatedDevice.setValidTo(exceededValidTo);
		updatedDevice.setProductDate(currentDate);

		// A null save result is the failure point. No logDeviceproduct or sendEmail expectation
		// follows it.
		expect(lanDeviceDAO.updateLanDevice(updatedDevice)).andReturn(null);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

	// DOWNGRADE where the BASIC product cannot be found: the service stops right after that
	// lookup, and the system date is read only once.
	@Test
	public void testManageDevicesProductWithDowngradeFailureFindBasicProduct() throws InvalidSessionException{
		Date currentDate = constructDate(2012, 3, 1, 9, 29, 57);
		// A single read here shows productDate is never stamped when the downgrade target is
		// missing.
		expect(systemSupport.getCurrentDate()).andReturn(currentDate);

		Date exceededValidTo = constructDate(2012, 2, 29, 9, 29, 57);

		List<LanDeviceEntity> devices = new ArrayList<>();

		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setUser(new UserEntity(1));
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION, "DOWNGRADE");
		productBuilder.setDeviceFeature(DeviceFeatureCode.LANDEVICE_VALIDITY, "30d");
		device.setProduct(productBuilder.getProduct());
		devices.add(device);

		expect(lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo)).andReturn(devices);
		// Null here ends the processing for this device before any update.
		expect(productManagementService.getProduct(1, DeviceProduct.DeviceProductType.BASIC)).andReturn(null);

		PowerMock.replayAll();

		lanDeviceService.manageDevicesProduct();

		PowerMock.verifyAll();
	}

}

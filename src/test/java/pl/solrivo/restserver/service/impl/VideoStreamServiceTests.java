/*
 * Unit tests for VideoStreamServiceImpl in which every collaborator is a PowerMock/EasyMock mock
 * wired in by setter, so each test records the exact calls the service must make, replays them,
 * calls one service method and then checks both the calls and the result. The
 * getVideoStreamPameters tests cover a missing device, legacy devices whose address comes from
 * router parameters, proxy mode where the service's own address is returned, and ICE mode where
 * the discovered camera address and ICE settings are returned. The searchCandidates tests check
 * the success and failure event log entries, and the getICEParameters tests check which gateway
 * client ids are reported.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.SearchCandidatesService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.Candidates;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LogConfiguration;
import pl.solrivo.hm.WebViewer.shared.model.VideoStreamParams;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest( VideoStreamServiceImpl.class )
public class VideoStreamServiceTests {
	
	/**
	 * One ControlParams instance, rebuilt in setUp, is both returned by every mocked driver and
	 * placed in the expected params, so the control part of each comparison is against the same
	 * object.
	 */
	private ControlParams controlParams;
	/**
	 * Real service under test, created with new in setUp; all its collaborators below are mocks
	 * handed to it by setter.
	 */
	private VideoStreamServiceImpl videoStreamService;
	/**
	 * The mocks below are created in setUp with PowerMock.createMock, so replayAll and verifyAll
	 * in each test cover all of them together with any mock the test makes itself.
	 */
	private GatewayClientDAO gatewayClientDAO;
	private LanDeviceDAO lanDeviceDAO;
	private AuthenticationUtils authUtils;
	private DeviceDriverFactory deviceDriverFactory;
	private ContainerserverServiceFactory containerserverServiceFactory;
	private EventlogService eventlogService;
	private ParameterService parameterService;
	
	/**
	 * Runs before each test and builds a fresh service and fresh mocks, so expectations recorded
	 * in one test never leak into another.
	 */
	@Before
    public void setUp() throws ClassNotFoundException, SQLException {
		// Because the service is built directly, each collaborator it touches must be injected
		// through its setter here, otherwise the call reaches whatever the constructor left in
		// that field.
		videoStreamService = new VideoStreamServiceImpl();
		// Mocks made by createMock are not strict about order across different methods, but any
		// call that was not recorded makes the mock throw, and verifyAll fails if a recorded call
		// never happened.
		deviceDriverFactory = PowerMock.createMock(DeviceDriverFactory.class);
		videoStreamService.setDeviceDriverFactory(deviceDriverFactory);
		containerserverServiceFactory = PowerMock.createMock(ContainerserverServiceFactory.class);
		videoStreamService.setContainerserverServiceFactory(containerserverServiceFactory);
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		videoStreamService.setGatewayClientDAO(gatewayClientDAO);
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		videoStreamService.setLanDeviceDAO(lanDeviceDAO);
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		videoStreamService.setAuthUtils(authUtils);
		eventlogService = PowerMock.createMock(EventlogService.class);
		videoStreamService.setEventlogService(eventlogService);
		parameterService = PowerMock.createMock(ParameterService.class);
		videoStreamService.setParameterService(parameterService);
		// Relative control URLs stand in for pan and zoom commands; their values only need to
		// match between the driver mock's result and the expected params.
		controlParams = new ControlParams();
		controlParams.setPanLeft("/cgi-bin/viewer/camctrl.cgi?move=left");
		controlParams.setPanRight("/cgi-bin/viewer/camctrl.cgi?move=right");
		controlParams.setPanUp("/cgi-bin/viewer/camctrl.cgi?move=up");
		controlParams.setPanDown("/cgi-bin/viewer/camctrl.cgi?move=down");
		controlParams.setPanCenter("/cgi-bin/viewer/camctrl.cgi?move=home");
		controlParams.setZoomIn("/cgi-bin/viewer/camctrl.cgi?zoom=tele");
		controlParams.setZoomOut("/cgi-bin/viewer/camctrl.cgi?zoom=wide");
	}

	/**
	 * When the DAO finds no device for the id and user, the service must return a DEVICENOTFOUND
	 * response and make no further calls to the driver factory, parameter service or discovery
	 * service.
	 */
	@Test
	public void testGetVideoStreamPametersForNotExistsLanDevice() throws InvalidSessionException {	
		//MOCKS
		authUtils.ensureLoggedIn();
		// The user id returned by getCurrentUserId is the one the service must pass on to the DAO
		// lookup, so both values are tied together here.
		Integer userId = 11;
		Integer ldId = 1234;
		// While the mocks are still recording, the bare ensureLoggedIn call above records one
		// expected call, and this line records one getCurrentUserId call returning the user id.
		expect(authUtils.getCurrentUserId()).andReturn(userId);
		// Returning null from the lookup is what drives the service down the not-found branch.
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(ldId, userId)).andReturn(null);
		//REPLAY
		replayAll();
		//CALL
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(ldId,false);
		//VERIFY
		verifyAll();
		// Plain assertEquals is used, so this depends on VideoStreamParamsResponse.equals treating
		// two responses with the same status and no params as equal.
		VideoStreamParamsResponse expectedResponse = new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.DEVICENOTFOUND);
		Assert.assertEquals(expectedResponse, response);	
	}
	
		
	/**
	 * Legacy device whose router_address and router_port parameters are set: the service must
	 * answer with HTTP_TCP and take the address and port from those parameters, with no parameter
	 * service or camera discovery calls recorded.
	 */
	@Test
	public void testGetVideoStreamPametersForLegacyModeWithMissingLanDeviceParams() throws InvalidSessionException {	
		//MOCKS
		authUtils.ensureLoggedIn();
		// User id 1 and device id 1 match the arguments of the DAO expectation below; any other
		// pair would leave that expectation unmatched.
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// Device built by the shared test helper; the three flags select its variant, and the
		// parameters set after it add the stream settings that the service copies into the result.
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,false, false);
		device.setParam("viewer_user", "viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("resolution","640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");	
		// The three-argument setParam stores both a local and a remote value for the router
		// parameters; the expected address and port below equal these values.
		device.setParam("router_address","192.168.21.145","192.168.21.145");
		device.setParam("router_port","80","80");		
		GenericLanDevice driver = 
				PowerMock.createMock(GenericLanDevice.class);		
		// The driver factory must be asked for a driver for this same device entity, and the
		// returned mock then supplies the control parameters.
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		// getControlParams is recorded once, so the service must ask the driver exactly once per
		// request.
		expect(driver.getControlParams()).andReturn(controlParams);
		//REPLAY
		replayAll();
		//CALL
		VideoStreamParams expectedParams = new VideoStreamParams();
		// gcId of 1 has to match the gateway client id the helper-built device carries, since the
		// comparison includes it.
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1;
		// HTTP_TCP is the type expected whenever ICE is not in use, as in the legacy and proxy
		// tests.
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
		// Address and port are the values stored in the router_address and router_port parameters
		// above.
		expectedParams.address = "192.168.21.145";
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		// OK response wrapping the expected params; plain assertEquals then relies on the equals
		// methods of the response and params types.
		VideoStreamParamsResponse expectedResponse = new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, expectedParams);
		// The false argument is passed by every test of this method, so the true case is not
		// exercised here.
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(new Integer(1),false);
		//VERIFY
		verifyAll(); 
		Assert.assertEquals(expectedResponse, response);
	}	
	
	/**
	 * Same legacy setup as the previous test, plus the four RTSP-over-HTTP GET and POST paths,
	 * which must then appear in the result under the matching fields.
	 */
	@Test
	public void testGetVideoStreamPametersForLegacyModeWithoutMissingLanDeviceParams() throws InvalidSessionException {	
		authUtils.ensureLoggedIn();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// The helper is called with all three flags true here, in contrast with the previous test,
		// so the device variant differs as well as the extra parameters.
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,true, true);
		device.setParam("viewer_user","viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("resolution","640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");
		// Each of these four parameter names maps to one of the pathRTSPOverHTTP fields in the
		// expected params below.
		device.setParam("path_rtsp_over_http_get","pathRtspOverHttpGet");
		device.setParam("path_low_rtsp_over_http_get","pathLowRtspOverHttpGet");
		device.setParam("path_rtsp_over_http_post","pathRtspOverHttpPost");
		device.setParam("path_low_rtsp_over_http_post","pathLowRtspOverHttpPost");
		device.setParam("router_address","192.168.21.145","192.168.21.145");
		device.setParam("router_port","80","80");		
		GenericLanDevice driver = 
				PowerMock.createMock(GenericLanDevice.class);		
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		expect(driver.getControlParams()).andReturn(controlParams);
		//REPLAY
		replayAll();
		//CALL
		VideoStreamParams expectedParams = new VideoStreamParams();
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1;
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
		expectedParams.address = "192.168.21.145";
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		// These four values must come back unchanged from the device parameters set above.
		expectedParams.pathRTSPOverHTTPGET = "pathRtspOverHttpGet";
		expectedParams.pathLowRTSPOverHTTPGET = "pathLowRtspOverHttpGet";
		expectedParams.pathRTSPOverHTTPPOST = "pathRtspOverHttpPost";
		expectedParams.pathLowRTSPOverHTTPPOST = "pathLowRtspOverHttpPost";
		VideoStreamParamsResponse expectedResponse = 
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, 
						expectedParams);
		// No ICE or camera discovery expectations are recorded, so any such call made by the
		// service would make a mock throw.
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(new Integer(1),false);
		//VERIFY
		verifyAll(); 
		Assert.assertEquals(expectedResponse, response);
	}
	
	/**
	 * Device without router parameters: the service must check the camera IP setting, find the
	 * camera through the discovery service, read ICE_ENABLE twice and, with ICE off, return its
	 * own configured address as an HTTP_TCP stream.
	 */
	@Test
	public void testGetVideoStreamPametersForProxyModeWithMissingLanDeviceParams() throws FileNotFoundException, IOException, InvalidSessionException {	
		//MOCKS
		videoStreamService.setIpAddress("192.168.21.156");
		// expectLastCall with no count records ensureLoggedIn once, the same as leaving it bare.
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// Without the router_address and router_port parameters, the service uses the proxy path
		// instead of the legacy path.
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setParam("viewer_user","viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("resolution","640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");
		device.setParam("path_rtsp_over_http_get","pathRtspOverHttpGet");
		device.setParam("path_low_rtsp_over_http_get","pathLowRtspOverHttpGet");
		device.setParam("path_rtsp_over_http_post","pathRtspOverHttpPost");
		device.setParam("path_low_rtsp_over_http_post","pathLowRtspOverHttpPost");
		// The driver is still used only for control parameters; the stream address does not come
		// from it in this mode.
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);		
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		expect(driver.getControlParams()).andReturn(controlParams);
		// Returning false for LANDEVICE_NO_CAMERA_IP_CHECK is what makes the service go on to the
		// discovery service below.
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)).andReturn(false);
		VivotekCameraIpAddressDiscoveryService ipAddressFinder =
			PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);	
		expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressFinder);
		// The two MAC arguments must equal the ones the service reads from the prepared device, or
		// the call will not match; the discovered address is not the one expected in the result
		// while ICE is off.
		expect(ipAddressFinder.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:80")).andReturn("192.168.1.156");
		// ICE_ENABLE is recorded twice with false, so the service must read it exactly twice in
		// one request; a third read would be an unexpected call.
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(false);
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(false);
		//REPLAY
		replayAll();
		//CALL
		VideoStreamParams expectedParams = new VideoStreamParams();
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1;
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
		// With ICE off the expected address is the one given to setIpAddress at the top of this
		// test, not the discovered camera address.
		expectedParams.address = "192.168.21.156";
		// equalsVideoStreamParams does not compare port, so this value is not checked by the
		// assertion below.
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.controlParams = controlParams;
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		expectedParams.pathRTSPOverHTTPGET = "pathRtspOverHttpGet";
		expectedParams.pathLowRTSPOverHTTPGET = "pathLowRtspOverHttpGet";
		expectedParams.pathRTSPOverHTTPPOST = "pathRtspOverHttpPost";
		expectedParams.pathLowRTSPOverHTTPPOST = "pathLowRtspOverHttpPost";	
		VideoStreamParamsResponse expectedResponse = 
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, 
						expectedParams);
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(new Integer(1),false);
		//VERIFY
		verifyAll();
		// The field-by-field helper is used instead of assertEquals, so only the fields it lists
		// decide the result.
		Assert.assertTrue(equalsVideoStreamParamsResponse(expectedResponse, response));
	}
	
	/**
	 * Same expectations and expected result as the previous proxy test; the device parameters are
	 * only set in a different order, which must not change the outcome.
	 */
	@Test
	public void testGetVideoStreamPametersForProxyModeWithoutMissingLanDeviceParams() throws FileNotFoundException, IOException, InvalidSessionException {	
		//MOCKS
		videoStreamService.setIpAddress("192.168.21.156");
		authUtils.ensureLoggedIn();
		expectLastCall();
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,false, false);
		device.setParam("viewer_user","viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");
		device.setParam("resolution","640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("path_rtsp_over_http_get","pathRtspOverHttpGet");
		device.setParam("path_low_rtsp_over_http_get","pathLowRtspOverHttpGet");
		device.setParam("path_rtsp_over_http_post","pathRtspOverHttpPost");
		device.setParam("path_low_rtsp_over_http_post","pathLowRtspOverHttpPost");
		GenericLanDevice driver = PowerMock.createMock(GenericLanDevice.class);		
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		expect(driver.getControlParams()).andReturn(controlParams);
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)).andReturn(false);
		VivotekCameraIpAddressDiscoveryService ipAddressFinder =
			PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);	
		expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressFinder);
		expect(ipAddressFinder.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:80")).andReturn("192.168.1.156");
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(false);
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(false);
		
		//REPLAY
		replayAll();
		//CALL
		VideoStreamParams expectedParams = new VideoStreamParams();
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1;
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
		expectedParams.address = "192.168.21.156";
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.controlParams = controlParams;
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		expectedParams.pathRTSPOverHTTPGET = "pathRtspOverHttpGet";
		expectedParams.pathLowRTSPOverHTTPGET = "pathLowRtspOverHttpGet";
		expectedParams.pathRTSPOverHTTPPOST = "pathRtspOverHttpPost";
		expectedParams.pathLowRTSPOverHTTPPOST = "pathLowRtspOverHttpPost";	
		VideoStreamParamsResponse expectedResponse = 
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, 
						expectedParams);
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(new Integer(1),false);
		//VERIFY
		verifyAll(); 
		Assert.assertTrue(equalsVideoStreamParamsResponse(expectedResponse, response));
	}	
	
	/**
	 * ICE enabled: the service must read ICE_ENABLE and all eight ICE settings twice, return the
	 * discovered camera address with type HTTP_ICE, and attach the ICE settings to the params.
	 */
	@Test
	public void testGetVideoStreamPametersForICEModeWithMissingLanDeviceParams() 
			throws FileNotFoundException, IOException, InvalidSessionException {			
		// Logged-in check recorded for two calls, one more than in the non-ICE tests, which goes
		// with the second round of ICE reads below.
		authUtils.ensureLoggedIn();
		expectLastCall().times(2);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setParam("viewer_user","viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("resolution","640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");
		device.setParam("path_rtsp_over_http_get","pathRtspOverHttpGet");
		device.setParam("path_low_rtsp_over_http_get","pathLowRtspOverHttpGet");
		device.setParam("path_rtsp_over_http_post","pathRtspOverHttpPost");
		device.setParam("path_low_rtsp_over_http_post","pathLowRtspOverHttpPost");
		GenericLanDevice driver = 
				PowerMock.createMock(GenericLanDevice.class);		
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		expect(driver.getControlParams()).andReturn(controlParams);
		// As in proxy mode, a false no-check flag leads to the discovery call that follows.
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)).andReturn(false);
		VivotekCameraIpAddressDiscoveryService ipAddressFinder =
			PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);	
		expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressFinder);
		// In ICE mode this discovered address is the one expected in the result.
		expect(ipAddressFinder.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:80")).andReturn("192.168.1.156");
		// First ICE block: ICE_ENABLE true followed by the STUN, TURN and relay settings, each
		// read once in this block.
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(true);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		// Second identical ICE block; with default mocks the order is not enforced, but each
		// getter must be called exactly twice in total.
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(true);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		//REPLAY
		replayAll();
		//CALL
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		iceParams.setTurnUsername("fakeUser");
		iceParams.setTurnPassword("fakePass");
		iceParams.setRelayIp("192.168.1.3");
		iceParams.setRelayPort(9003);
		VideoStreamParams expectedParams = new VideoStreamParams();
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1;
		// HTTP_ICE replaces HTTP_TCP once ICE_ENABLE returns true.
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_ICE;
		// Address equals the value the discovery mock returned, not the service's own address.
		expectedParams.address = "192.168.1.156";
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		expectedParams.pathRTSPOverHTTPGET = "pathRtspOverHttpGet";
		expectedParams.pathLowRTSPOverHTTPGET = "pathLowRtspOverHttpGet";
		expectedParams.pathRTSPOverHTTPPOST = "pathRtspOverHttpPost";
		expectedParams.pathLowRTSPOverHTTPPOST = "pathLowRtspOverHttpPost";	
		// Expected ICE params carry the same eight values as the parameter mocks; their comparison
		// relies on ICEParams.equals.
		expectedParams.iceParams = iceParams;
		expectedParams.controlParams = controlParams;	
		VideoStreamParamsResponse expectedResponse = 
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, 
						expectedParams);
		// Passing the int 1 autoboxes to the same Integer value as new Integer(1) used in earlier
		// tests.
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(1,false);
		//VERIFY
		verifyAll();
		// The field-by-field helper also covers iceParams and type, so a wrong ICE block or type
		// fails here.
		Assert.assertTrue(equalsVideoStreamParamsResponse(expectedResponse, response));
	}
	
	/**
	 * Same expectations and result as the previous ICE test; only the order of the device
	 * parameter setup differs.
	 */
	@Test
	public void testGetVideoStreamPametersForICEModeWithoutMissingLanDeviceParams() 
			throws FileNotFoundException, IOException, InvalidSessionException {			
		authUtils.ensureLoggedIn();
		expectLastCall().times(2);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true, false, false);
		device.setParam("viewer_user","viewerUser");
		device.setParam("viewer_pass","viewerPass");
		device.setParam("path","video2.mjpg");
		device.setParam("path_low","video.mjpg");
		device.setParam("snapshot_path","/cgi-bin/viewer/video.jpg?resolution=640x480");
		device.setParam("snapshot_path_low","/cgi-bin/viewer/video.jpg?resolution=320x240");
		device.setParam("resolution",	"640x480");
		device.setParam("resolution_low","320x240");
		device.setParam("path_rtsp_over_http_get","pathRtspOverHttpGet");
		device.setParam("path_low_rtsp_over_http_get","pathLowRtspOverHttpGet");
		device.setParam("path_rtsp_over_http_post","pathRtspOverHttpPost");
		device.setParam("path_low_rtsp_over_http_post","pathLowRtspOverHttpPost");
		GenericLanDevice driver = 
				PowerMock.createMock(GenericLanDevice.class);		
		expect(deviceDriverFactory.getDriver(device)).andReturn(driver);
		expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(device);	
		expect(driver.getControlParams()).andReturn(controlParams);
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)).andReturn(false);
		VivotekCameraIpAddressDiscoveryService ipAddressFinder =
			PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);	
		expect(containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(ipAddressFinder);
		expect(ipAddressFinder.getCameraIpAddress("00:1A:B6:00:0B:B5", "00:02:D1:06:CD:80")).andReturn("192.168.1.156");
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(true);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)).andReturn(true);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		//REPLAY
		replayAll();
		//CALL
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		iceParams.setTurnUsername("fakeUser");
		iceParams.setTurnPassword("fakePass");
		iceParams.setRelayIp("192.168.1.3");
		iceParams.setRelayPort(9003);
		VideoStreamParams expectedParams = new VideoStreamParams();
		expectedParams.lanDeviceId = 1;
		expectedParams.gcId = 1; 
		expectedParams.type = VideoStreamParams.VideoStreamParamType.HTTP_ICE;
		expectedParams.address = "192.168.1.156";
		expectedParams.port = 80;
		expectedParams.user = "viewerUser";
		expectedParams.pass = "viewerPass";	
		expectedParams.path = "video2.mjpg";
		expectedParams.pathLow = "video.mjpg";
		expectedParams.snapshotPath = "/cgi-bin/viewer/video.jpg?resolution=640x480";
		expectedParams.snapshotPathLow = "/cgi-bin/viewer/video.jpg?resolution=320x240";	
		expectedParams.controlParams = controlParams;
		expectedParams.resolution = "640x480";
		expectedParams.resolutionLow = "320x240";
		expectedParams.pathRTSPOverHTTPGET = "pathRtspOverHttpGet";
		expectedParams.pathLowRTSPOverHTTPGET = "pathLowRtspOverHttpGet";
		expectedParams.pathRTSPOverHTTPPOST = "pathRtspOverHttpPost";
		expectedParams.pathLowRTSPOverHTTPPOST = "pathLowRtspOverHttpPost";	
		expectedParams.iceParams = iceParams;
		expectedParams.controlParams = controlParams;
		VideoStreamParamsResponse expectedResponse = 
				new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, 
						expectedParams);
		VideoStreamParamsResponse response = videoStreamService.getVideoStreamPameters(1,false);
		//VERIFY
		verifyAll();
		Assert.assertTrue(equalsVideoStreamParamsResponse(expectedResponse, response));
	}
	
	/**
	 * Compares the listed fields of two VideoStreamParams one by one with null-aware equals, and
	 * returns false at the first difference; port is not one of the compared fields.
	 */
	private boolean equalsVideoStreamParams(VideoStreamParams p1,VideoStreamParams p2) {
		// Same reference, including both null, counts as equal without further checks.
		if (p1 == p2)
			return true;
		if (p2 == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain VideoStreamParams here.
		if (p1.getClass() != p2.getClass())
			return false;
		VideoStreamParams other = (VideoStreamParams) p2;
		// Each block below treats two nulls as equal and a null against a value as different, then
		// falls back to equals.
		if (p1.address == null) {
			if (other.address != null)
				return false;
		} else if (!p1.address.equals(other.address))
			return false;
		if (p1.controlParams == null) {
			if (other.controlParams != null)
				return false;
		} else if (!p1.controlParams.equals(other.controlParams))
			return false;
		if (p1.gcId == null) {
			if (other.gcId != null)
				return false;
		} else if (!p1.gcId.equals(other.gcId))
			return false;
		if (p1.iceParams == null) {
			if (other.iceParams != null)
				return false;
		} else if (!p1.iceParams.equals(other.iceParams))
			return false;
		if (p1.lanDeviceId == null) {
			if (other.lanDeviceId != null)
				return false;
		} else if (!p1.lanDeviceId.equals(other.lanDeviceId))
			return false;
		if (p1.pass == null) {
			if (other.pass != null)
				return false;
		} else if (!p1.pass.equals(other.pass))
			return false;
		if (p1.path == null) {
			if (other.path != null)
				return false;
		} else if (!p1.path.equals(other.path))
			return false;
		if (p1.pathLow == null) {
			if (other.pathLow != null)
				return false;
		} else if (!p1.pathLow.equals(other.pathLow))
			return false;
		if (p1.resolution == null) {
			if (other.resolution != null)
				return false;
		} else if (!p1.resolution.equals(other.resolution))
			return false;
		if (p1.resolutionLow == null) {
			if (other.resolutionLow != null)
				return false;
		} else if (!p1.resolutionLow.equals(other.resolutionLow))
			return false;
		if (p1.snapshotPath == null) {
			if (other.snapshotPath != null)
				return false;
		} else if (!p1.snapshotPath.equals(other.snapshotPath))
			return false;
		if (p1.snapshotPathLow == null) {
			if (other.snapshotPathLow != null)
				return false;
		} else if (!p1.snapshotPathLow.equals(other.snapshotPathLow))
			return false;
		if (p1.pathRTSPOverHTTPGET == null) {
			if (other.pathRTSPOverHTTPGET != null)
				return false;
		} else if (!p1.pathRTSPOverHTTPGET.equals(other.pathRTSPOverHTTPGET))
			return false;
		if (p1.pathLowRTSPOverHTTPGET == null) {
			if (other.pathLowRTSPOverHTTPGET != null)
				return false;
		} else if (!p1.pathLowRTSPOverHTTPGET.equals(other.pathLowRTSPOverHTTPGET))
			return false;
		if (p1.pathRTSPOverHTTPPOST == null) {
			if (other.pathRTSPOverHTTPPOST != null)
				return false;
		} else if (!p1.pathRTSPOverHTTPPOST.equals(other.pathRTSPOverHTTPPOST))
			return false;
		if (p1.pathLowRTSPOverHTTPPOST == null) {
			if (other.pathLowRTSPOverHTTPPOST != null)
				return false;
		} else if (!p1.pathLowRTSPOverHTTPPOST.equals(other.pathLowRTSPOverHTTPPOST))
			return false;
		// type is compared by reference, which is enough for enum constants.
		if (p1.type != other.type)
			return false;
		if (p1.user == null) {
			if (other.user != null)
				return false;
		} else if (!p1.user.equals(other.user))
			return false;
		// Reached only when every listed field matched.
		return true;
	}

	/**
	 * Prints both responses for debugging, then treats them as equal when they are the same
	 * reference, or when the statuses match and the params pass equalsVideoStreamParams.
	 */
	public boolean equalsVideoStreamParamsResponse(VideoStreamParamsResponse r1, VideoStreamParamsResponse r2) {
		// The printed forms use each type's toString and only help when reading a failing run.
		System.out.println("r1: " + r1);
		System.out.println("r2: " + r2);
		if (r1 == r2)
			return true;
		if (r2 == null)
			return false;
		// status is compared by reference, which is enough for enum constants.
		if (r1.status != r2.status)
			return false;
		// Two responses with null params reach equalsVideoStreamParams and are equal there by the
		// same-reference check.
		return equalsVideoStreamParams(r1.params,r2.params);
	}
	
	/**
	 * On success the service must load the caller's gateway client, build ICE settings from the
	 * parameter service, pass them with the plugin candidates to the candidate search, log an
	 * ICESETUP OK event with a JSON description, and return an OK response holding the found
	 * candidates.
	 */
	@Test
	public void testSearchCandidates() throws InvalidSessionException {
		// Local mock made through PowerMock, so replayAll and verifyAll include it along with the
		// mocks from setUp.
		SearchCandidatesService mock = PowerMock.createMock(SearchCandidatesService.class);
		ICEParams params = new ICEParams();
		params.setStunAddress("192.168.1.1");
		params.setStunPort(9001);
		params.setTurnAddress("192.168.1.2");
		params.setTurnPort(9002);
		params.setTurnUsername("fakeUser");
		params.setTurnPassword("fakePass");
		params.setRelayIp("192.168.1.3");
		params.setRelayPort(9003);
		// Candidates the search returns; its port range and candidate string must reappear in the
		// logged description below.
		Candidates returnCand = new Candidates();
		returnCand.setPortRangeStart(8000);
		returnCand.setPortRangeEnd(10000);
		returnCand.setCandidates("fakeServerCandidates");
		// ensureLoggedIn is expected twice during one searchCandidates call.
		authUtils.ensureLoggedIn();
		expectLastCall().times(2);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		// Gateway client id 1 and user id 1 with false as the third argument; the helper-built
		// client supplies the MAC used in the search and log calls.
		expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());
		expect(containerserverServiceFactory.getSearchCandidatesService()).andReturn(mock);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);					
		// The ICEParams argument is matched with equals, so all eight values built by the service
		// must equal those in params.
		expect(mock.searchCandidates("00:1A:B6:00:0B:B5", params, "fakePluginCandidates")).andReturn(returnCand);	
		// Single quotes keep the literal readable; the replace below turns them into the double
		// quotes the service's JSON description contains, e.g. the start becomes
		// {"clientCandidates": ... .
		String description = "{'clientCandidates':'fakePluginCandidates', 'deviceCandidates':'fakeServerCandidates', 'portRangeStart':8000, 'portRangeEnd':10000}";
		description = description.replace("'", "\"");
		// Records the expected void log call; every argument, including the null third one and the
		// exact description text, must match.
		eventlogService.registerEventlog(GCEventType.ICESETUP, "00:1A:B6:00:0B:B5", null, "OK", description);
	    //REPLAY
		replayAll();
		//CALL
		CandidatesResponse response = videoStreamService.searchCandidates(1, "fakePluginCandidates");
		// The trailing 0 is part of the expected OK response and must equal what the service puts
		// there.
		CandidatesResponse expectedResponse = 
			new CandidatesResponse(CandidatesResponse.CandidatesStatus.OK, returnCand, 0);
	    //VERIFY
		verifyAll();
		// Plain assertEquals relies on CandidatesResponse.equals, including the returned
		// Candidates object.
		Assert.assertEquals(expectedResponse, response);
	}
	
	/**
	 * When the candidate search returns null, the service must log an ICESETUP FAILED event with a
	 * fixed message and return a FAILED response with no candidates.
	 */
	@Test
	public void testSearchCandidatesFailed() throws InvalidSessionException {
		SearchCandidatesService searchCandidatesService = PowerMock.createMock(SearchCandidatesService.class);
		ICEParams params = new ICEParams();
		params.setStunAddress("192.168.1.1");
		params.setStunPort(9001);
		params.setTurnAddress("192.168.1.2");
		params.setTurnPort(9002);
		params.setTurnUsername("fakeUser");
		params.setTurnPassword("fakePass");
		params.setRelayIp("192.168.1.3");
		params.setRelayPort(9003);	
		authUtils.ensureLoggedIn();
		expectLastCall().times(2);
		expect(authUtils.getCurrentUserId()).andReturn(1);
		expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, false)).andReturn(TestDataUtils.prepareGatewaClientEntity());
		expect(containerserverServiceFactory.getSearchCandidatesService()).andReturn(searchCandidatesService);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);					
	    // A null return from the search is the failure case that drives the rest of this test.
	    expect(searchCandidatesService.searchCandidates("00:1A:B6:00:0B:B5", params, "FakeCandidates")).andReturn(null);
	    // The message text must match exactly, since the expectation compares each argument with
	    // equals.
	    eventlogService.registerEventlog(GCEventType.ICESETUP, "00:1A:B6:00:0B:B5", null, "FAILED", "Not found candidates.");
	    //REPLAY
		replayAll();
		//CALL
	    CandidatesResponse response = videoStreamService.searchCandidates(1, "FakeCandidates");
	    // Failed response built with the status alone, so it holds no candidates.
	    CandidatesResponse expectedResponse = new CandidatesResponse(CandidatesResponse.CandidatesStatus.FAILED);
	    //VERIFY
		verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
    
    /**
     * Builds twelve gateway clients with different device mixes and checks that getICEParameters
     * returns the shared ICE settings, the ids of the qualifying clients and a log configuration
     * made from the user's log settings and the server URL.
     */
    @Test
    public void testGetICEParameters() throws InvalidSessionException {
    	authUtils.ensureLoggedIn();
    	expectLastCall().times(2);
    	expect(authUtils.getCurrentUserId()).andReturn(1);
    	// Twelve clients are added in order, gc1 to gc12, with ids 1 to 12, and are returned from
    	// the DAO as one list.
    	List<GatewayClientEntity> gatewayClients = new ArrayList<GatewayClientEntity>();
    	//gc with one ice and one non-ice lan device
	    String gc1Mac = "00:1A:B6:11:22:02";
		// Utils.constructDate supplies a date for the helper; the dates take no part in the
		// expected result.
		Date gc1Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc1 = 
			TestDataUtils.prepareGatewaClientEntity(1, gc1Mac, gc1Mac, gc1Mac, gc1Date, false);
		// A new HashSet is set before devices are added, since getLanDevices is used straight away
		// to add to it.
		gc1.setLanDevices(new HashSet<LanDeviceEntity>());
		gc1.getLanDevices().add(createLd("00:02:D1:09:D9:37", "192.168.1.2", true, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc1.getLanDevices().add(createLd("00:02:D1:09:D9:38", "192.168.1.3", false, LanDevice.LanDeviceConfigurationStatus.OK, false));									
		// gc1 holds one device with a router_address parameter and one without, both OK and not
		// deleted; it is in the expected ids.
		gatewayClients.add(gc1);
	    //gc with two enabled non-ice lan devices (OK confStatus)
		String gc2Mac = "00:1A:B6:11:22:02";
		Date gc2Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc2 = TestDataUtils.prepareGatewaClientEntity(2, gc2Mac, gc2Mac, gc2Mac, gc2Date, false);
		gc2.setLanDevices(new HashSet<LanDeviceEntity>());
		gc2.getLanDevices().add(createLd("00:02:D1:09:D9:39", "192.168.1.4", true, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc2.getLanDevices().add(createLd("00:02:D1:09:D9:40", "192.168.1.5", true, LanDevice.LanDeviceConfigurationStatus.OK, false));									
		// gc2's two devices both carry router_address, and id 2 is not in the expected ids.
		gatewayClients.add(gc2);
		//gc with two enabled ice lan devices (OK confStatus)
		String gc3Mac = "00:1A:B6:11:22:02";
		Date gc3Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc3 = TestDataUtils.prepareGatewaClientEntity(3, gc3Mac, gc3Mac, gc3Mac, gc3Date, false);
		gc3.setLanDevices(new HashSet<LanDeviceEntity>());
		gc3.getLanDevices().add(createLd("00:02:D1:09:D9:41", "192.168.1.6", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc3.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));		
		// gc3's two devices have no router_address and OK status, so id 3 is expected.
		gatewayClients.add(gc3);
		//gc without lan devices
		String gc4Mac = "00:1A:B6:11:22:03";
		Date gc4Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc4 = TestDataUtils.prepareGatewaClientEntity(4, gc4Mac, gc4Mac, gc4Mac, gc4Date, false);
        // gc4 gets no device set at all, and id 4 is not expected.
        gatewayClients.add(gc4);
		//gc with one deleted ice lan device
		String gc5Mac = "00:1A:B6:11:22:04";
		Date gc5Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc5 = TestDataUtils.prepareGatewaClientEntity(5, gc5Mac, gc5Mac, gc5Mac, gc5Date, false);
		gc5.setLanDevices(new HashSet<LanDeviceEntity>());
		gc5.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, true));
		// gc5's only device is marked deleted, and id 5 is not expected.
		gatewayClients.add(gc5);
		//gc with one ice lan device (MANUAL confStatus)
		String gc6Mac = "00:1A:B6:11:22:05";
		Date gc6Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc6 = TestDataUtils.prepareGatewaClientEntity(6, gc6Mac, gc6Mac, gc6Mac, gc6Date, false);
		gc6.setLanDevices(new HashSet<LanDeviceEntity>());
		gc6.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.MANUAL, false));
		// gc6's only device has MANUAL status, and id 6 is not expected.
		gatewayClients.add(gc6);
		//gc with one enabled lan device (NOTSUPPORTED confStatus)
		String gc7Mac = "00:1A:B6:11:22:06";
		Date gc7Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc7 = TestDataUtils.prepareGatewaClientEntity(7, gc7Mac, gc7Mac, gc7Mac, gc7Date, false);
		gc7.setLanDevices(new HashSet<LanDeviceEntity>());
		gc7.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.NOTSUPPORTED, false));
		// gc7's only device has NOTSUPPORTED status, and id 7 is not expected.
		gatewayClients.add(gc7);
		//gc with one enabled ice lan device (OK confStatus)
		String gc8Mac = "00:1A:B6:11:22:07";
		Date gc8Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc8 = TestDataUtils.prepareGatewaClientEntity(8, gc8Mac, gc8Mac, gc8Mac, gc8Date, false);
		gc8.setLanDevices(new HashSet<LanDeviceEntity>());
		gc8.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		// gc8 has one OK, not-deleted device without router_address, so id 8 is expected.
		gatewayClients.add(gc8);
		//gc with one ice and one non-ice lan device (OK confStatus)
		String gc9Mac = "00:1A:B6:11:22:08";
		Date gc9Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc9 = TestDataUtils.prepareGatewaClientEntity(9, gc9Mac, gc9Mac, gc9Mac, gc9Date, false);
		gc9.setLanDevices(new HashSet<LanDeviceEntity>());
		gc9.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc9.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", true, LanDevice.LanDeviceConfigurationStatus.OK, false));
		// gc9 mixes a device without router_address and one with it; id 9 is expected.
		gatewayClients.add(gc9);
		//gc with two ice lan devices (OK and MANUAL confStatus)
		String gc10Mac = "00:1A:B6:11:22:08";
		Date gc10Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc10 = TestDataUtils.prepareGatewaClientEntity(10, gc10Mac, gc10Mac, gc10Mac, gc10Date, false);
		gc10.setLanDevices(new HashSet<LanDeviceEntity>());
		gc10.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc10.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.MANUAL, false));
		// gc10 has an OK device next to a MANUAL one; the OK device is enough for id 10 to be
		// expected.
		gatewayClients.add(gc10);
		//gc with two ice lan devices (OK and NOTSUPPORTED confStatus)
		String gc11Mac = "00:1A:B6:11:22:08";
		Date gc11Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc11 = TestDataUtils.prepareGatewaClientEntity(11, gc11Mac, gc11Mac, gc11Mac, gc11Date, false);
		gc11.setLanDevices(new HashSet<LanDeviceEntity>());
		gc11.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc11.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.NOTSUPPORTED, false));
		// gc11 has an OK device next to a NOTSUPPORTED one, and id 11 is expected.
		gatewayClients.add(gc11);
		//gc with one enabled and one deleted ice lan device
		String gc12Mac = "00:1A:B6:11:22:08";
		Date gc12Date = Utils.constructDate(2011, 5, 30, 9, 23, 0);
		GatewayClientEntity gc12 = TestDataUtils.prepareGatewaClientEntity(12, gc12Mac, gc12Mac, gc12Mac, gc12Date, false);
		gc12.setLanDevices(new HashSet<LanDeviceEntity>());
		gc12.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, false));
		gc12.getLanDevices().add(createLd("00:02:D1:09:D9:42", "192.168.1.7", false, LanDevice.LanDeviceConfigurationStatus.OK, true));
		// gc12 has an OK device next to a deleted one, and id 12 is expected.
		gatewayClients.add(gc12);
 		//MOCKS
		expect(gatewayClientDAO.findGatewayClientsByUserId(1, true)).andReturn(gatewayClients);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		iceParams.setTurnUsername("fakeUser");
		iceParams.setTurnPassword("fakePass");
		iceParams.setRelayIp("192.168.1.3");
		iceParams.setRelayPort(9003);
		// The user supplies the log configuration text that must come back in the result's
		// LogConfiguration.
		UserEntity user = TestDataUtils.prepareUserEntity();
		user.setLogConf("test log conf");
		// getCurrentUser is recorded once, so the service reads the current user a single time.
		expect(authUtils.getCurrentUser()).andReturn(user);
		// This server URL has no scheme while the expected log URL does; the test for no gateway
		// clients passes a URL with a scheme and expects the same log URL, so both forms must give
		// the same result.
		videoStreamService.setServerUrl("192.168.21.105:8080/RESTServer");
		// The log URL is expected to be the server URL and this log path joined by a slash.
		videoStreamService.setLogPath("debuglog");
        //REPLAY
		replayAll();
		//CALL
        ICEParameters expectedResponse = new ICEParameters();
        expectedResponse.setParams(iceParams);
        // The expected ids are exactly those clients with at least one device that has no
        // router_address parameter, OK status and is not deleted: 1, 3, 8, 9, 10, 11 and 12.
        Set<Integer> gcIds = new HashSet<Integer>();
        gcIds.add(1);
        gcIds.add(3);
        gcIds.add(8);
        gcIds.add(9);
        gcIds.add(10);
        gcIds.add(11);
        gcIds.add(12);
        expectedResponse.setGcIds(gcIds);
        LogConfiguration logConf = new LogConfiguration();
        logConf.setConf("test log conf");
        // Built from the server URL and log path set above.
        logConf.setUrl("http://192.168.21.105:8080/RESTServer/debuglog");
        expectedResponse.setLogConf(logConf);
		// Plain assertEquals relies on ICEParameters.equals over params, gcIds and logConf.
		ICEParameters reponse = videoStreamService.getICEParameters();	
		//VERIFY
		verifyAll();
		Assert.assertEquals(expectedResponse, reponse);
	}	
	
    /**
     * With no gateway clients the service must still read all ICE settings and the user's log
     * configuration, and return an empty id set.
     */
    @Test
    public void testGetICEParametersForNoneGC() throws InvalidSessionException {
    	authUtils.ensureLoggedIn();
    	expectLastCall().times(2);
    	expect(authUtils.getCurrentUserId()).andReturn(1);
    	// An empty list, not null, is returned by the DAO below.
    	List<GatewayClientEntity> gatewayClients = new ArrayList<GatewayClientEntity>();
    	//MOCKS	
		expect(gatewayClientDAO.findGatewayClientsByUserId(1, true)).andReturn(gatewayClients);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS)).andReturn("192.168.1.1");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT)).andReturn(9001);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS)).andReturn("192.168.1.2");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT)).andReturn(9002);
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME)).andReturn("fakeUser");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD)).andReturn("fakePass");
		expect(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELA_IP)).andReturn("192.168.1.3");
		expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT)).andReturn(9003);
		ICEParams iceParams = new ICEParams();
		iceParams.setStunAddress("192.168.1.1");
		iceParams.setStunPort(9001);
		iceParams.setTurnAddress("192.168.1.2");
		iceParams.setTurnPort(9002);
		iceParams.setTurnUsername("fakeUser");
		iceParams.setTurnPassword("fakePass");
		iceParams.setRelayIp("192.168.1.3");
		iceParams.setRelayPort(9003);
		UserEntity user = TestDataUtils.prepareUserEntity();
		user.setLogConf("test log conf");
		expect(authUtils.getCurrentUser()).andReturn(user);
		// Given here with a scheme; the expected log URL is the same as in the previous test.
		videoStreamService.setServerUrl("http://192.168.21.105:8080/RESTServer");
		videoStreamService.setLogPath("debuglog");
        //REPLAY
		replayAll();
		//CALL
        ICEParameters expectedResponse = new ICEParameters();
        expectedResponse.setParams(iceParams);
        Set<Integer> gcIds = new HashSet<Integer>();
        // The result must hold an empty set rather than null, since assertEquals compares it with
        // this empty set.
        expectedResponse.setGcIds(gcIds);
        LogConfiguration logConf = new LogConfiguration();
        logConf.setConf("test log conf");
        logConf.setUrl("http://192.168.21.105:8080/RESTServer/debuglog");
        expectedResponse.setLogConf(logConf);
		ICEParameters reponse = videoStreamService.getICEParameters();	
		//VERIFY
		Assert.assertEquals(expectedResponse, reponse);
		// verifyAll runs after the assertion here, so a wrong result is reported before any
		// missing collaborator call.
		verifyAll();		
	}
    
	/**
	 * Builds a device entity with fixed id 1, port 80 and fixed credentials; the MAC, IP, status
	 * and deleted flag come from the arguments, and legacyModel adds a router_address parameter.
	 */
	private LanDeviceEntity createLd(String mac, String ipAddress,
			boolean legacyModel, LanDevice.LanDeviceConfigurationStatus configurationStatus, boolean deleted) {
		LanDeviceEntity device = new LanDeviceEntity();
		// Every device made here gets id 1, whatever client it is added to.
		device.setLanDeviceId(1);
		device.setMac(mac);
		device.setIpAddress(ipAddress);
		device.setPort(80);
		device.setUsername("root");
		device.setPass("rootPass");
		device.setConfigurationStatus(configurationStatus);
		device.setDeleted(deleted);
		device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		// The router_address parameter is what separates legacyModel devices from the others in
		// the client filtering checked in testGetICEParameters.
		if (legacyModel) {
			LanDeviceParamEntity param = new LanDeviceParamEntity();
			param.setLanDeviceParamId(1);
			param.setName("router_address");
			param.setValue("192.168.1.1");
			param.setRemoteValue("192.168.1.1");
			device.getLanDeviceParams().add(param);
		}
		// The parameter list is always a new ArrayList, empty unless legacyModel added the router
		// entry.
		return device;
	}
	
	/**
	 * Drops references after each test; setUp creates new ones before the next test anyway.
	 */
	@After
	public void tearDown() {
		controlParams = null;
		videoStreamService = null;
		gatewayClientDAO = null;
		lanDeviceDAO = null;
		authUtils = null;
		containerserverServiceFactory = null;
	}
}

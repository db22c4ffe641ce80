/*
 * Builds the connection details a viewer needs to watch one camera of the logged-in user and
 * relays the ICE candidate exchange between a viewer and a gateway client. Each public method
 * first checks the session through authUtils, then looks entities up by id together with the
 * current user id, answering a miss with a not-found or failed status. getVideoStreamPameters
 * picks one of three paths: legacy devices get the router address, other devices get the camera
 * address for ICE when ICE is usable and not forced off, and otherwise the ipAddress of this
 * server. ICE settings are read from ParameterService anew on every call, so the service keeps no
 * ICE state between requests. searchCandidates passes the viewer's candidates to the container
 * server and records the outcome in the event log.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.SearchCandidatesService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.Candidates;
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
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * How a viewer reaches the live video of a camera: through the router's port forwarding (legacy devices, the
 * parameter router_address), through this server (HTTP_TCP) or peer to peer with ICE (HTTP_ICE, DB parameters ICE_*).
 */
@Service
public class VideoStreamServiceImpl implements VideoStreamService {

	private static Logger log = Logger.getLogger(VideoStreamServiceImpl.class);

	/**
	 * Device parameter whose mere presence marks a legacy device (isLegacyDevice); its value is
	 * also the address returned for such a device.
	 */
	private static final String PARAM_ROUTER_ADDRESS = "router_address";
	/**
	 * Device parameter with the forwarded port; when it is missing or not a number, parsePort
	 * falls back to the device's own port.
	 */
	private static final String PARAM_ROUTER_PORT = "router_port";

	private AuthenticationUtils authUtils;
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	private DeviceDriverFactory deviceDriverFactory;
	private ContainerserverServiceFactory containerserverServiceFactory;
	private EventlogService eventlogService;
	private ParameterService parameterService;
	private LanDeviceService lanDeviceService;
	/**
	 * Normalised only in getLogUrl; when null, the log URL sent to viewers is null.
	 */
	private String serverUrl;
	private String logPath;
	/**
	 * Returned as the stream address on the HTTP_TCP path, so it must be reachable by viewers, not
	 * only by the cameras.
	 */
	private String ipAddress;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	/**
	 * Set by LanDeviceServiceImpl itself (the two services refer to each other).
	 */
	@Override
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	/**
	 * URL of this server, e.g. http://host:8080/RESTServer ("http://" is added when missing).
	 */
	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Path, under serverUrl, that takes the debug logs of the viewers.
	 */
	@Value("${lanDevice.logPath:debuglog}")
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	/**
	 * Address at which viewers reach the video of the cameras through this server.
	 */
	@Value("${lanDevice.ipAddress:127.0.0.1}")
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	@Transactional(readOnly = true)
	public VideoStreamParamsResponse getVideoStreamPameters(Integer lanDeviceId, boolean forceProxy) throws InvalidSessionException {
		log.debug("start getVideoStreamPameters(lanDeviceId=" + lanDeviceId + ", forceProxy=" + forceProxy + ")");
		// Throws InvalidSessionException before any database access when no user is logged in.
		authUtils.ensureLoggedIn();

		// A null result covers both an unknown id and a device that is not linked to the current
		// user; either way the viewer gets DEVICENOTFOUND and no parameters.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (device == null) {
			log.debug("Not found lan device with lanDeviceId=" + lanDeviceId + " for the current user.");
			return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.DEVICENOTFOUND);
		}

		// These parameters are shared by all three paths below; each may be null when the device
		// lacks that parameter.
		VideoStreamParams params = new VideoStreamParams();
		params.lanDeviceId = device.getLanDeviceId();
		// gcId stays null for a device without a gateway client.
		params.gcId = device.getGatewayClient() == null ? null : device.getGatewayClient().getGatewayClientId();
		params.user = device.getParamValue("viewer_user");
		params.pass = device.getParamValue("viewer_pass");
		params.path = device.getParamValue("path");
		params.pathLow = device.getParamValue("path_low");
		params.snapshotPath = device.getParamValue("snapshot_path");
		params.snapshotPathLow = device.getParamValue("snapshot_path_low");
		params.resolution = device.getParamValue("resolution");
		params.resolutionLow = device.getParamValue("resolution_low");
		params.pathRTSPOverHTTPGET = device.getParamValue("path_rtsp_over_http_get");
		params.pathLowRTSPOverHTTPGET = device.getParamValue("path_low_rtsp_over_http_get");
		params.pathRTSPOverHTTPPOST = device.getParamValue("path_rtsp_over_http_post");
		params.pathLowRTSPOverHTTPPOST = device.getParamValue("path_low_rtsp_over_http_post");
		// controlParams stays unset when no driver matches the device.
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver != null) {
			params.controlParams = driver.getControlParams();
		}

		// The legacy path returns before the ICE check, so forceProxy is ignored and iceParams is
		// never filled for such devices.
		if (isLegacyDevice(device)) {
			// the camera is reached directly, through the port forwarding of the router
			params.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
			params.address = device.getParamValue(PARAM_ROUTER_ADDRESS);
			// Example: router_port " 8081 " gives 8081; "abc" or a missing value gives
			// device.getPort().
			params.port = parsePort(device.getParamValue(PARAM_ROUTER_PORT), device.getPort());
			return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, params);
		}

		// Resolved before the path is chosen; unless the check is switched off, this queries the
		// container server.
		String cameraIpAddress = findCameraIpAddress(device);
		// Non-legacy devices always use the device's own port, on the ICE path and on the proxy
		// path alike.
		params.port = device.getPort();
		// forceProxy=true always takes HTTP_TCP; otherwise ICE is used only when enabled and a
		// STUN or TURN address is set, and then the viewer connects to the camera's LAN address.
		if (!forceProxy && isICEAvailable()) {
			params.type = VideoStreamParams.VideoStreamParamType.HTTP_ICE;
			params.address = cameraIpAddress;
		} else {
			params.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
			params.address = ipAddress;
		}
		// Checked separately from the choice above: with ICE enabled, iceParams is filled even
		// when HTTP_TCP was chosen because of forceProxy or a missing STUN/TURN address.
		if (parameterService.getBoolParameterValue(ParameterCode.ICE_ENABLE)) {
			params.iceParams = getICEParams();
		}
		return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, params);
	}

	/**
	 * Each call checks the session again before reading the parameters; only isICEAvailable reads
	 * them through readICEParams without that check.
	 */
	@Override
	public ICEParams getICEParams() throws InvalidSessionException {
		log.debug("start getICEParams()");
		authUtils.ensureLoggedIn();
		return readICEParams();
	}

	@Override
	@Transactional(readOnly = true)
	public ICEParameters getICEParameters() throws InvalidSessionException {
		log.debug("start getICEParameters()");
		authUtils.ensureLoggedIn();

		// A set, so each gateway client id appears at most once.
		Set<Integer> gcIds = new HashSet<Integer>();
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByUserId(authUtils.getCurrentUserId(), true);
		// A null list leaves gcIds empty instead of failing.
		if (gatewayClients != null) {
			for (GatewayClientEntity gatewayClient : gatewayClients) {
				// Only gateway clients with at least one configured, undeleted, non-legacy device
				// are listed.
				if (hasICEDevice(gatewayClient)) {
					gcIds.add(gatewayClient.getGatewayClientId());
				}
			}
		}

		ICEParameters parameters = new ICEParameters();
		parameters.setParams(getICEParams());
		parameters.setGcIds(gcIds);
		UserEntity user = authUtils.getCurrentUser();
		LogConfiguration logConf = new LogConfiguration();
		// Without a user entity the configuration is null, yet logConf is still sent with its URL.
		logConf.setConf(user == null ? null : user.getLogConf());
		logConf.setUrl(getLogUrl());
		parameters.setLogConf(logConf);
		return parameters;
	}

	@Override
	@Transactional // not read-only: it writes the event log
	public CandidatesResponse searchCandidates(Integer gcId, String candidates) throws InvalidSessionException {
		log.debug("start searchCandidates(gcId=" + gcId + ", candidates=" + candidates + ")");
		authUtils.ensureLoggedIn();

		// A miss here is answered with FAILED and, unlike the no-candidates case below, writes no
		// event log entry.
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if (gatewayClient == null) {
			log.debug("Not found gateway client with gcId=" + gcId + " for the current user.");
			return new CandidatesResponse(CandidatesResponse.CandidatesStatus.FAILED);
		}

		SearchCandidatesService searchCandidatesService = containerserverServiceFactory.getSearchCandidatesService();
		// The viewer's candidate string goes to the container server unchanged, together with the
		// gateway client's MAC and the current ICE settings.
		Candidates deviceCandidates = searchCandidatesService.searchCandidates(gatewayClient.getMac(), getICEParams(), candidates);
		// A null result and a result without candidates both count as failure and are logged as
		// ICESETUP FAILED under the gateway client's MAC.
		if (deviceCandidates == null || deviceCandidates.getCandidates() == null) {
			eventlogService.registerEventlog(GCEventType.ICESETUP, gatewayClient.getMac(), null, "FAILED", "Not found candidates.");
			return new CandidatesResponse(CandidatesResponse.CandidatesStatus.FAILED);
		}

		// JSON built by hand: both candidate strings go through escape, and the port range values
		// are appended as they are, e.g. 5000 and 5010 give "portRangeStart":5000,
		// "portRangeEnd":5010.
		String description = "{\"clientCandidates\":\"" + escape(candidates) + "\", \"deviceCandidates\":\""
				+ escape(deviceCandidates.getCandidates()) + "\", \"portRangeStart\":" + deviceCandidates.getPortRangeStart()
				+ ", \"portRangeEnd\":" + deviceCandidates.getPortRangeEnd() + "}";
		eventlogService.registerEventlog(GCEventType.ICESETUP, gatewayClient.getMac(), null, "OK", description);
		return new CandidatesResponse(CandidatesResponse.CandidatesStatus.OK, deviceCandidates, 0);
	}

	/**
	 * A device configured before the video went through this server: its router forwards a port to it.
	 */
	private boolean isLegacyDevice(LanDeviceEntity device) {
		// Any non-null value, whatever its content, makes the device legacy.
		return device.getParamValue(PARAM_ROUTER_ADDRESS) != null;
	}

	/**
	 * A gateway client has an ICE device when one of its devices is configured (OK), not deleted and not legacy.
	 */
	private boolean hasICEDevice(GatewayClientEntity gatewayClient) {
		// A gateway client without a device list has no ICE device.
		if (gatewayClient.getLanDevices() == null) {
			return false;
		}
		for (LanDeviceEntity device : gatewayClient.getLanDevices()) {
			// Boolean.TRUE.equals treats a null deleted flag as not deleted; the first matching
			// device ends the loop.
			if (!Boolean.TRUE.equals(device.getDeleted())
					&& device.getConfigurationStatus() == LanDevice.LanDeviceConfigurationStatus.OK
					&& !isLegacyDevice(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The camera's address in the LAN of its gateway client, as the gateway client finds it now; the stored one
	 * when the check is switched off or the camera is not found.
	 */
	private String findCameraIpAddress(LanDeviceEntity device) {
		// With the check switched off or no gateway client, the stored address is returned without
		// asking the container server.
		if (parameterService.getBoolParameterValue(ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK) || device.getGatewayClient() == null) {
			return device.getIpAddress();
		}
		// The camera is located by the MAC of its gateway client together with its own MAC.
		String cameraIpAddress = containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService()
				.getCameraIpAddress(device.getGatewayClient().getMac(), device.getMac());
		if (cameraIpAddress == null) {
			log.debug("Camera " + device.getMac() + " not found behind its gateway client, using the stored address "
					+ device.getIpAddress());
			return device.getIpAddress();
		}
		return cameraIpAddress;
	}

	/**
	 * ICE is used when it is enabled and a STUN or TURN server is set.
	 */
	private boolean isICEAvailable() {
		// A disabled ICE returns false without reading the other ICE parameters.
		if (!parameterService.getBoolParameterValue(ParameterCode.ICE_ENABLE)) {
			return false;
		}
		ICEParams iceParams = readICEParams();
		// Only the addresses decide; ports and credentials are not checked. Example: a STUN
		// address set and no TURN address gives true.
		return iceParams.getStunAddress() != null || iceParams.getTurnAddress() != null;
	}

	/**
	 * Builds a new ICEParams from eight parameters on every call and does not check the session,
	 * so callers must have done that.
	 */
	private ICEParams readICEParams() {
		ICEParams params = new ICEParams();
		params.setStunAddress(parameterService.getParameterValue(ParameterCode.ICE_STUN_ADDRESS));
		params.setStunPort(parameterService.getIntegerParameterValue(ParameterCode.ICE_STUN_PORT));
		params.setTurnAddress(parameterService.getParameterValue(ParameterCode.ICE_TURN_ADDRESS));
		params.setTurnPort(parameterService.getIntegerParameterValue(ParameterCode.ICE_TURN_PORT));
		params.setTurnUsername(parameterService.getParameterValue(ParameterCode.ICE_TURN_USERNAME));
		params.setTurnPassword(parameterService.getParameterValue(ParameterCode.ICE_TURN_PASSWORD));
		params.setRelayIp(parameterService.getParameterValue(ParameterCode.ICE_RELA_IP));
		params.setRelayPort(parameterService.getIntegerParameterValue(ParameterCode.ICE_RELAY_PORT));
		return params;
	}

	private String getLogUrl() {
		if (serverUrl == null) {
			return null;
		}
		String url = serverUrl.startsWith("http://") || serverUrl.startsWith("https://") ? serverUrl : "http://" + serverUrl;
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// A null logPath yields the base URL alone.
		return logPath == null ? url : url + "/" + logPath;
	}

	private Integer parsePort(String port, Integer defaultPort) {
		if (port == null) {
			return defaultPort;
		}
		try {
			// Trimmed first, so surrounding spaces are accepted; any other non-numeric text falls
			// to the catch and the default.
			return Integer.valueOf(port.trim());
		} catch (NumberFormatException e) {
			log.warn("Invalid port '" + port + "', using " + defaultPort);
			return defaultPort;
		}
	}

	private static String escape(String value) {
		// Escapes backslashes before quotes so the backslashes added for quotes are not doubled
		// again. Example: C:\x "y" becomes C:\\x \"y\"; null becomes an empty string.
		return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}

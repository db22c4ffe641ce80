/*
 * Exposes the server's JSON REST endpoints as a JAX-RS resource rooted at "/", where most handlers
 * hand their parameters to one of twelve Spring-injected services and return that service's result
 * unchanged. Handlers usually catch InvalidSessionException and turn it into a null body, though a
 * few turn it into a FAILED status object and three let it propagate. The per-request
 * HttpServletRequest is used only to work out the caller's address, which is passed to some
 * services or written to the event log. The DeviceSessions bean is read only by the session
 * tracing endpoint. No handler keeps state of its own between calls.
 */
package pl.solrivo.restserver.rest;

import com.weldenor.gdserver.rest.model.DomainName;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationCheckData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ChangePassAsAdminData;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClientSendData;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordData;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RegisterResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.rest.response.ShareDeviceResponse;
import pl.solrivo.restserver.rest.response.StatusResponse;
import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UnshareDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateSettingStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.AndroidNotificationService;
import pl.solrivo.restserver.service.ChangePasswordException;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.MessagesService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.DeviceSessions;

@Produces(MediaType.APPLICATION_JSON)
@Path("/")
@Service
public class RESTHandler implements RESTHandlerInterface {
	
	/**
	 * One logger is shared by all handlers. It is used at debug level for request tracing and at
	 * trace level for dumping sessions.
	 */
	private Logger log = Logger.getLogger(RESTHandler.class);
	
	private GatewayClientService gatewayClientService;
	private LanDeviceService lanDeviceService;
	private SettingsService settingsService;
	private UserService userService;
	private VideoStreamService videoStreamService;
	private EventService eventService;
	private EventlogService eventlogService;
	private AuthenticationUtils authUtils;
	private PaymentService paymentService;
	private AndroidNotificationService androidNotificationService;
	private ParameterService parameterService;
	private MessagesService messagesService;
	
	/**
	 * The container fills this field with the current HTTP request. Only getRealRemoteAddr reads
	 * it.
	 */
	@Context private HttpServletRequest request;
	
	/**
	 * This field is read only by getSessions, which walks its device keys for logging.
	 */
	@Autowired private DeviceSessions sessions;
	
	private String getRealRemoteAddr(){
		String result = request.getHeader("x-real-ip");
		if (result == null)
			result = request.getHeader("x-forwarded-for");
		if (result == null)
			result = request.getRemoteAddr();
		return result;
	}
	
	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}
	
	@Autowired
	@Required
	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}
	
	@Autowired
	@Required
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	@Autowired
	@Required
	public void setVideoStreamService(VideoStreamService videoStreamService) {
		this.videoStreamService = videoStreamService;
	}
	
	@Autowired
	@Required
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}
	
	@Autowired
	@Required
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}
	
	@Autowired
	@Required
	public void setAndroidNotificationService(
			AndroidNotificationService androidNotificationService) {
		this.androidNotificationService = androidNotificationService;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService service) {
		parameterService = service;
	}
	
	@Autowired
	@Required
	public void setMessagesService(MessagesService service) {
		this.messagesService = service;
	}
	
	/**
	 * Lists the gateway clients the service returns for the current session. An invalid session
	 * yields an empty response.
	 */
	@GET
	@Path("/gc")
	@Override
	public List<GatewayClient> getGatewayClients() {
		try {
			return gatewayClientService.getGatewayClients();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * The activation code from the query is forwarded as is. A missing code arrives at the service
	 * as null.
	 */
	@GET
	@Path("/gc/activate")
	@Override
	public ActivateGcResponse activeteGatewaClient(@QueryParam("code")String activationCode) {
		try {
			return gatewayClientService.activeteGatewaClient(activationCode);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Deletes by path id. The response object reports the outcome, and a session failure gives
	 * null.
	 */
	@DELETE
	@Path("/gc/{gcId}")
	@Override
	public RemoveResponse removeGatewayClient(@PathParam("gcId")Integer gatewayClientId) {
		try {
			return gatewayClientService.removeGatewayClient(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Records the result of an ICE attempt for a gateway client in the event log. The status flag
	 * chooses the log values: true logs "OK" with the icetype as description, and false logs
	 * "FAILED" with an empty description, so icetype is dropped. For example, gcId=5, status=true,
	 * icetype=relay logs (CLIENTICE, mac of 5, caller ip, "OK", "relay"). The MAC lookup runs
	 * before logging, so a session failure there means nothing is recorded and null is returned.
	 */
	@GET
	@Path("/gc/{gcId}/icestatus")
	@Override
	public String reportICEStatus(@PathParam("gcId") int gatewayClientId, @QueryParam("status") boolean status,
			@QueryParam("icetype") String icetype) {
		String ip = getRealRemoteAddr();
		log.debug("reportICEStatus: gcId = " + gatewayClientId + ", status = " + status + ", ip = " + ip + ", icetype = " + icetype);
		String description, statusValue;
		if(status) {
			description = icetype;
			statusValue = "OK";
		} else {
			description = "";
			statusValue = "FAILED";
		}
		String mac;
		try {
			mac = gatewayClientService.getGatewayClientMACById(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
		eventlogService.registerEventlog(GCEventType.CLIENTICE, mac, ip, statusValue, description);
		// An empty string, not null, tells the caller the entry was written.
		return "";
	}
	
	@GET
	@Path("/gc/{gcId}")
	@Override
	public GCStatusResponse getGatewayClientStatus(@PathParam("gcId")int gatewayClientId) {
		try {
			return gatewayClientService.getGatewayClientStatus(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * When the "class" query parameter is omitted, the handler asks for "camera" devices. The
	 * caller's resolved address is passed along with the class.
	 */
	@GET
	@Path("/ld")
	@Override
	public GetLanDevicesResponse getLanDevices(@QueryParam("class") String deviceClass) {
		if(deviceClass == null) {
			deviceClass = "camera";
		}
		try {
			return lanDeviceService.getLanDevices(getRealRemoteAddr(), deviceClass);
		}
		catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Looks up one device by id and also passes the caller's address to the service.
	 */
	@GET
	@Path("/ld/{lanDeviceId}")
	@Override
	public LanDevice getLanDevice(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return lanDeviceService.getLanDevice(lanDeviceId, getRealRemoteAddr());
		}
		catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Returns the devices the service has stored for the given gateway client.
	 */
	@GET
	@Path("/gc/{gcId}/ld")
	@Override
	public List<LanDevice> getLanDevicesForGc(@PathParam("gcId") Integer gcId) {
		try {
			return lanDeviceService.getLanDevicesForGc(gcId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Asks the service to search for devices behind the given gateway client.
	 */
	@GET
	@Path("/gc/{gcId}/ld/search")
	@Override
	public List<LanDevice> findLanDevices(@PathParam("gcId") Integer gcId) {
		try {
			return lanDeviceService.findLanDevices(gcId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Forwards the MAC, address and device description id of a found device for verification. Each
	 * of these may be null when its query parameter is absent.
	 */
	@GET
	@Path("/gc/{gcId}/ld/verify")
	@Override
	public DeviceVerificationResponse verifyDiscoveredLanDevice(@PathParam("gcId") Integer gcId,
			@QueryParam("mac") String mac,
			@QueryParam("address") String address,
			@QueryParam("deviceDescId") Integer deviceDescId) {
		try {
			return lanDeviceService.verifyDiscoveredLanDevice(gcId, mac, address, deviceDescId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * The request body is bound to a LanDevice by the JSON provider before the service is called.
	 */
	@POST
	@Path("/ld")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public SaveResponse addLanDevice(LanDevice lanDevice) {
		try {
			return lanDeviceService.addLanDevice(lanDevice);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Always passes false as the second argument, so this endpoint never requests the other mode
	 * the service supports.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/videostream")
	@Override
	public VideoStreamParamsResponse getVideoStreamPameters(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return videoStreamService.getVideoStreamPameters(lanDeviceId, false);
		}
		catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Removes the device by path id and returns the service's response object.
	 */
	@DELETE
	@Path("/ld/{lanDeviceId}")
	@Override
	public RemoveResponse removeLanDevice(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return lanDeviceService.removeLanDevice(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Both the device id and the optional appleDeviceId query value go to the settings service.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/settings")
	@Override
	public SettingsResponse getLanDeviceSettings(@PathParam("lanDeviceId") Integer lanDeviceId, @QueryParam("appleDeviceId") String appleDeviceId) {
		try {
			return settingsService.getLanDeviceSettings(lanDeviceId, appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	@PUT
	@Path("/ld/{lan_device_id}/settings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public SaveResponse updateLanDeviceSettings(@PathParam("lan_device_id") Integer lanDeviceId, LanDevice lanDevice, @QueryParam("appleDeviceId") String appleDeviceId) {
		try {
			return settingsService.updateLanDeviceSettings(lanDeviceId, lanDevice, appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Logs a video stream result for a camera. Unlike reportICEStatus, the ip logged here comes
	 * from the "ip" query parameter and not from the request headers. Both the MAC lookup and the
	 * IP-and-port lookup must succeed before anything is logged. The IP-and-port string becomes
	 * the log description, and status true or false maps to "OK" or "FAILED".
	 */
	@GET
	@Path("/ld/{lan_device_id}/videostatus")
	@Override
	public String reportVideoStatus(@PathParam("lan_device_id") Integer lanDeviceId,
			@QueryParam("status") boolean status,
			@QueryParam("ip") String ip) {
		log.debug("reportVideoStatus: lan_device_id = " + lanDeviceId + ", status = " + status);
		String cameraMac, description;
		try {
			cameraMac = lanDeviceService.getLanDeviceMACById(lanDeviceId);
			description = lanDeviceService.getLanDeviceIpAndPortById(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
		eventlogService.registerEventlog(GCEventType.VIDEOSTREAM, cameraMac, ip, status?"OK":"FAILED", description);
		return "";
	}
	
	/**
	 * Returns the ICE parameters the video stream service gives for the current session.
	 */
	@GET
	@Path("/ice/params")
	@Override
	public ICEParameters getICEParameters() {
		try {
			return videoStreamService.getICEParameters();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * The candidates string is passed through unparsed, together with the gateway client id.
	 */
	@GET
	@Path("/ice/search")
	@Override
	public CandidatesResponse searchCandidates(@QueryParam("gcId") Integer gcId,
			@QueryParam("candidates") String candidates) {
		try {
			return videoStreamService.searchCandidates(gcId, candidates);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Registration has no session guard, because the service call declares no
	 * InvalidSessionException. The captcha value comes from the query and not from the JSON body.
	 */
	@POST
	@Path("/user/register")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public RegisterResponse registerUser(User user, @QueryParam("captcha") String captcha){
		return userService.registerUser(user, captcha);
	}
	
	/**
	 * This form-encoded login variant is not part of the interface. It builds the same
	 * AuthenticationData the JSON variant receives, so both logins share one service path. A
	 * missing "rm" field binds to false, and missing usr or pass fields are set as null.
	 */
	@POST
	@Path("/user/log")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public AuthenticateResponse authenticateUser(@FormParam("usr") String username, @FormParam("pass") String password, @FormParam("rm") boolean rme){
		AuthenticationData authenticationData = new AuthenticationData();
		authenticationData.setUsername(username);
		authenticationData.setPassword(password);
		authenticationData.setRememberMe(rme);
		return userService.authenticateUser(authenticationData);
	}
	
	/**
	 * The JSON login passes the deserialized body straight to the service.
	 */
	@POST
	@Path("/user/authenticate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public AuthenticateResponse authenticateUser(AuthenticationData authenticationData){
		return userService.authenticateUser(authenticationData);
	}
	
	/**
	 * Ends the current session through the service. Null comes back if there is no valid session.
	 */
	@GET
	@Path("/user/logout")
	@Override
	public LogoutResponse logoutUser(){
		try {
			return userService.logoutUser();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Reports the session state as a status instead of an empty body. OK means ensureLoggedIn
	 * returned normally, and FAILED means it threw.
	 */
	@GET
	@Path("/user/ensureLogedIn")
	@Override
	public AuthenticateResponse ensureLogedIn() {
		try {
			authUtils.ensureLoggedIn();
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);
		} catch (InvalidSessionException e) {
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
		}
	}
	
	/**
	 * The explicit ensureLoggedIn call makes an anonymous caller get an empty response before the
	 * service is reached.
	 */
	@GET
	@Path("/user")
	@Override
	public AccountSettings getAccountSettings(){
		try {
			authUtils.ensureLoggedIn();
			return userService.getSettings();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Login is checked here in the same way as in getAccountSettings, before the new settings are
	 * handed to the service.
	 */
	@PUT
	@Path("/user")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public UpdateAccountSettingsResponse updateUserSettings(AccountSettings accountSettings){
			try {
				authUtils.ensureLoggedIn();
				return userService.updateSettings(accountSettings);
			} catch (InvalidSessionException e) {
				return null;
			}
	}
	
	/**
	 * The user id is optional in the query, and a null id is passed as null.
	 */
	@DELETE
	@Path("/user")
	@Override
	public RemoveUserResponse removeUser(@QueryParam("userId") Integer userId) {
		try {
			return userService.removeUser(userId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * No session is needed. Only the remember-me cookie value from the posted body reaches the
	 * service.
	 */
	@POST
	@Path("/user/check")
	@Override
	public AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData checkData){
		return userService.checkAuthenticationStatus(checkData.getRememberMeCookie());
	}
	
	/**
	 * The whole request body is bound to the password string.
	 */
	@POST
	@Path("/user/verifyPassword")
	@Override
	public VerifyPasswordStatus verifyPassword(String password) {
		try {
			return userService.verifyPassword(password);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	@GET
	@Path("/user/forgotPassword")
	@Override
	public ForgotPasswordResponse forgotPassword(@QueryParam("username") String username,
			@QueryParam("email") String email){
		return userService.forgotPassword(username, email);
	}
	
	/**
	 * Requires a valid session and takes the user id from it, not from the request body. On
	 * success the response carries a null error code. A ChangePasswordException puts its error
	 * code in the response, while a session failure returns null. The order of the two catches
	 * does not matter because they handle separate exception types.
	 */
	@POST
	@Path("/user/changePassword")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public NewChangePasswordReponse changePassword(ChangePasswordData changePasswordData){
		try {
			authUtils.ensureLoggedIn();
			userService.changePassword(authUtils.getCurrentUserId(), changePasswordData.getOldPassword(), changePasswordData.getNewPassword());
			return new NewChangePasswordReponse(null);
		} catch (InvalidSessionException e) {
			return null;
		} catch (ChangePasswordException e) {
			return new NewChangePasswordReponse(e.getErrorCode());
		}
	}
	
	
	/**
	 * Turns recording on or off for one device. A missing isRecording parameter binds to false.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/recording")
	@Override
	public RecordingControlResponse recordingControl(@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("isRecording") boolean isRecording) {
		try {
			return eventService.recordingControl(lanDeviceId, isRecording);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Returns a map from device id to recording flag as the event service builds it.
	 */
	@GET
	@Path("/ld/recordingStatus")
	@Override
	public Map<Integer, Boolean> getRecordingStatus() {
		try {
			return eventService.getRecordingStatus();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Lists events for the session, with null on session failure.
	 */
	@GET
	@Path("/event")
	@Override
	public List<Event> getEvents() {
		try {
			return eventService.getEvents();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Fetches one event by path id.
	 */
	@GET
	@Path("/event/{eventId}")
	@Override
	public Event getEvent(@PathParam("eventId") Integer eventId) {
		try {
			return eventService.getEvent(eventId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Deletes one event and returns the service's response object.
	 */
	@DELETE
	@Path("/event/{eventId}")
	@Override
	public RemoveEventResponse removeEvent(@PathParam("eventId") Integer eventId){
		try {
			return eventService.removeEvent(eventId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Messages are filtered by version, language and platform. No session is needed, and absent
	 * parameters are passed as null.
	 */
	@GET
	@Path("/messages")
	@Override
	public List<Message> getMessages(@QueryParam("version") String version, @QueryParam("lang") String lang, @QueryParam("platform") String platform) {
		return messagesService.getMessages(version, lang, platform);
	}
	
	/**
	 * Updates a single named parameter. The service's result is wrapped into an
	 * UpdateSettingStatusResponse, so the client always gets that wrapper unless the session is
	 * invalid.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/updateSingleSetting")
	@Override
	public UpdateSettingStatusResponse updateLanDeviceParam(@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("paramName") String paramName,
			@QueryParam("paramValue") String paramValue) {
		try {
			return new UpdateSettingStatusResponse(lanDeviceService.updateLanDeviceParamWithAuth(lanDeviceId, paramName, paramValue));
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Returns a map from device id to status as the service builds it.
	 */
	@GET
	@Path("/ld/status")
	@Override
	public Map<Integer, LanDeviceStatus> getLanDevicesStatus() {
		try {
			return lanDeviceService.getStatus();
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Not part of the interface. The InvalidSessionException is declared instead of caught, so it
	 * is left to the JAX-RS runtime. The result is returned as its toString text.
	 */
	@GET
	@Path("/rssi/{id}")
	public String testRssi(@PathParam("id") Integer id) throws InvalidSessionException{
		return lanDeviceService.checkRssi(id).toString();
	}

	/**
	 * Only callers with the INTEGRATION role get past ensureHasRole. The last three processEvent
	 * arguments, and the one after triggerType, are always null here. A missing videoDuration
	 * stays null because it is an Integer.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/triggerEvent")
	public ProcessEventResponse triggerExternalEvent(@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("triggerType") String triggerType,
			@QueryParam("mediaType") String mediaType,
			@QueryParam("videoDuration") Integer videoDuration) {
		log.debug("start triggerExternalEvent(lanDeviceId=" + lanDeviceId + ", triggerType=" + triggerType +
				", mediaType=" + mediaType + ", videoDuration=" + videoDuration + ")");
		try {
			authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);
			return eventService.processEvent(lanDeviceId, triggerType, null, mediaType, videoDuration, null, null);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Opens a session for the user named in the path and returns the service's response, or null
	 * after logging the exception.
	 */
	@POST
	@Path("/user/newsession/{username}")
	public CreateSessionResponse createSession(@PathParam("username") String username) {
		try {
			return userService.createSession(username);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * The transaction comes from the JSON body and is logged through its toString before the
	 * payment service is called.
	 */
	@POST
	@Path("/ld/{lanDeviceId}/extendValidity")
	@Consumes(MediaType.APPLICATION_JSON)
	public ExtendValidityResponse extendValidity(@PathParam("lanDeviceId") Integer lanDeviceId, Transaction transaction) {
		log.debug("start extendValidity(lanDeviceId=" + lanDeviceId + ", transaction=" + transaction + ")");
		try {
			return paymentService.extendValidity(lanDeviceId, transaction);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Hands the push registration id to the notification service. This path does no session
	 * handling.
	 */
	@GET
	@Path("/device/update")
	@Override
	public UpdateDeviceResponse updateDevice(@QueryParam("registrationId") String registrationId) {
		log.debug("start updateDevice(registrationId=" + registrationId + ")");
		return androidNotificationService.updateDeviceId(registrationId);
	}

	/**
	 * Removes the device for the given registration id through the same notification service.
	 */
	@GET
	@Path("/device/unregister")
	@Override
	public UnregisterDeviceResponse unregisterDevice(@QueryParam("registrationId") String registrationId) {
		log.debug("start unregisterDevice(registrationId=" + registrationId + ")");
		return androidNotificationService.deleteInactiveDevice(registrationId);
	}
	
	/**
	 * Activates a NAS-type device, always without trial. registerCamera below uses the same
	 * service call but for the Camera type.
	 */
	@GET
	@Path("/ld/activate")
	@Override
	public ActivateCameraResponse activeteLanDeviceClient(@QueryParam("code")String activationCode) {
		try {
			return lanDeviceService.activateCamera(activationCode, false, LanDeviceServiceExt.DeviceType.NAS);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Not part of the interface. The trial flag comes from the query, and a missing value means
	 * false. Session exceptions propagate to the runtime instead of being turned into null.
	 */
	@GET
	@Path("/device/registerCamera")
	public ActivateCameraResponse registerCamera(@QueryParam("code")String activationCode, @QueryParam("trial") boolean isTrial) throws InvalidSessionException {
		return lanDeviceService.activateCamera(activationCode, isTrial, LanDeviceServiceExt.DeviceType.Camera);
	}
	
	/**
	 * Finds the parameter by scanning every ParameterCode and comparing its code string with the
	 * requested name. The first match wins. A null or unknown name matches nothing and returns
	 * null. The "" + value concatenation turns a null parameter value into the text "null" rather
	 * than an empty response.
	 */
	@GET
	@Path("/param/get")
	@Override
	public ParameterValueResponse paramGet(@QueryParam("name") String name) {
		log.debug("requested name: " + name);
		try {
			for(ParameterService.ParameterCode code : ParameterService.ParameterCode.values()) {
				if(code.getCode().equals(name)) {
					String result = "" + parameterService.getParameterValueWhenLoggedIn(code);
					log.debug("name correct, returning value");
					return new ParameterValueResponse(result);
				}
			}
			log.debug("invalid name of parameter, returning null");
			return null;
		} catch (InvalidSessionException e) {
			log.debug("not logged in, returning null");
			return null;
		}
	}

    /**
     * Switches the session to the given user. OK is returned when the service returns normally,
     * and FAILED when it throws.
     */
    @GET
    @Path("/user/loginAs")
    @Override
    public AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId) {
        try {
            userService.loginAsUser(userId);
            return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);
        } catch (InvalidSessionException e) {
            return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
        }
    }

    /**
     * Unpacks the user id and new password from the JSON body and forwards them to the admin
     * password change.
     */
    @POST
    @Path("/user/changePassAsAdmin")
	@Consumes(MediaType.APPLICATION_JSON)
    @Override
    public ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData data) {
        try {
        	Integer userId = data.getUserId();
        	String newPassword = data.getPassword();
            return userService.changePasswordAsAdmin(userId, newPassword);
        } catch (InvalidSessionException e) {
            return null;
        }
    }

    /**
     * The service's enum result is sent to the client as its constant name inside a
     * StatusResponse.
     */
    @GET
    @Path("/ld/checkConfigAsAdmin/{id}")
    @Override
    public StatusResponse checkConfigStatus(@PathParam("id") Integer lanDeviceId) {
    	try {
			CheckConfigurationStatus status = lanDeviceService.checkLanDeviceConfigurationAsAdmin(lanDeviceId);
			return new StatusResponse(status.name());
		} catch (InvalidSessionException e) {
			return null;
		}
    }

    /**
     * Does the same as checkConfigStatus, but for reconfiguration, again returning the enum name.
     */
    @GET
    @Path("/ld/reconfigureAsAdmin/{id}")
    @Override
    public StatusResponse reconfigure(@PathParam("id") Integer lanDeviceId) {
    	try {
			ReconfigurationDeviceStatus status = lanDeviceService.reconfigureLanDeviceAsAdmin(lanDeviceId);
			return new StatusResponse(status.name());
		} catch (InvalidSessionException e) {
			return null;
		}
    }

    /**
     * The method field decides the transport. GET calls send with only the MAC and path, and any
     * other method calls sendPost with the body as JSON text.
     */
    @POST
    @Path("/gc/sendData")
    @Override
    public GatewayClientResponse gatewayClientSendData(GatewayClientSendData data) {
        try {
            String mac = data.getMac();
            String path = data.getUrl();
            
            if (data.getMethod() == GatewayClientSendData.Method.GET) {
                return gatewayClientService.send(mac, path);
            } else {
                String json = data.getBody();
                return gatewayClientService.sendPost(mac, path, json);
            }
        } catch (InvalidSessionException e) {
            return null;
        }
    }

    /**
     * Loads the gateway client by id and passes the whole object to the update call.
     */
    @GET
    @Path("/gc/updateFirmware/{id}")
    @Override
    public SaveResponse updateFirmware(@PathParam("id") Integer gatewayClientId) {
        try {
            GatewayClient gatewayClient = gatewayClientService.getGatewayClient(gatewayClientId);
			return gatewayClientService.updateGatewayClient(gatewayClient);
        } catch (InvalidSessionException e) {
            return null;
        }
    }

    /**
     * Loads the client by id, but only its MAC is passed to the upgrade call.
     */
    @GET
    @Path("/gc/upgradeGatewayClient/{id}")
	@Override
	public GatewayClientResponse updateGatewayClient(@PathParam("id") Integer gatewayClientId) {
		try {
        	GatewayClient gatewayClient = gatewayClientService.getGatewayClient(gatewayClientId);
			return gatewayClientService.upgradeGatewayClient(gatewayClient.getMac());
        } catch (InvalidSessionException e) {
            return null;
        }
	}

    /**
     * Here the MAC is taken directly from the path, with no id lookup first.
     */
    @GET
    @Path("/gc/restartGatewayClient/{mac}")
	@Override
	public GatewayClientResponse restartGatewayClient(@PathParam("mac")String macAddress) {
        try {
			return gatewayClientService.restart(macAddress);
        } catch (InvalidSessionException e) {
            return null;
        }
		
	}

    /**
     * Combines the client's public IP address and the name of its status into one response.
     */
    @GET
    @Path("/gc/getPublicIP/{id}")
	@Override
	public IPAddressResponse getGatewayClientPublicIp(@PathParam("id")Integer gatewayClientId) {
        try {
        	GatewayClient gc = gatewayClientService.getGatewayClient(gatewayClientId);
			return new IPAddressResponse(gc.getPublicIpAddress(), gc.getStatus().name());
        } catch (InvalidSessionException e) {
            return null;
        }
	}

    /**
     * The MAC and script name both come from path segments and are passed without checks.
     */
    @GET
    @Path("/gc/executeScript/{mac}/{script}")
	@Override
	public GatewayClientResponse executeScript(@PathParam("mac")String macAddress, @PathParam("script")String scriptName) {
        try {
			return gatewayClientService.runScript(macAddress, scriptName);
        } catch (InvalidSessionException e) {
            return null;
        }
	}

    /**
     * The expiry notification runs outside the try, so only manageDevicesProduct is covered by the
     * catch. An empty string means both steps ran.
     */
    @GET
    @Path("/test/processDevices")
	public String processDevices() {
    	lanDeviceService.notifyDeviceValidityExpiryApproach();
        try {
			lanDeviceService.manageDevicesProduct();
		} catch (InvalidSessionException e) {
			return null;
		}
		return "";
	}

    /**
     * Maps three outcomes to status strings. If the service reports true for the caller's address,
     * the response is "OK", false gives "NODEVICES", and a session failure gives "FAILED".
     */
    @GET
    @Path("/gc/showactivationcode")
	@Override
	public StatusResponse showStargateActivationCode() {
		StatusResponse response;
		try {
			if (gatewayClientService.showActivationCode(getRealRemoteAddr())) {
				response = new StatusResponse("OK");
			} else {
				response = new StatusResponse("NODEVICES");
			}
		} catch (InvalidSessionException e) {
			response = new StatusResponse("FAILED");
		}
		return response;
	}
    
    /**
     * The error string is only logged and is not passed to the service. The service checks the
     * device against the caller's resolved address instead. A session failure returns a FAILED
     * report, not null.
     */
    @GET
    @Path("/ld/connectivityerror/{id}/{error}")
	@Override
	public ErrorReportResponse errorReport(@PathParam("id") Integer lanDeviceId, @PathParam("error") String errorString) {
		log.debug("Received error report for LD " + lanDeviceId + ": " + errorString);
		try {
			return lanDeviceService.checkLanDeviceAfterErrorReport(lanDeviceId, getRealRemoteAddr());
		} catch (InvalidSessionException e) {
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}
	}

    /**
     * Both the device id and the email come from query parameters, even though this is a POST.
     */
    @POST
    @Path("/ld/share")
	@Override
	public ShareDeviceResponse shareDevice(@QueryParam("lanDeviceId") Integer lanDeviceId, @QueryParam("email") String email) {
		try {
			return lanDeviceService.shareLanDevice(lanDeviceId, email);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

    /**
     * Undoes shareDevice for the given device and email.
     */
    @POST
    @Path("/ld/unshare")
	@Override
	public UnshareDeviceResponse unshareDevice(@QueryParam("lanDeviceId") Integer lanDeviceId, @QueryParam("email") String email) {
		try {
			return lanDeviceService.unshareLanDevice(lanDeviceId, email);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

    /**
     * Returns the service's view of who the device is shared with.
     */
    @GET
    @Path("/ld/{lanDeviceId}/sharedWith")
	@Override
	public DeviceSharedWithResponse getDeviceSharedWith(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return lanDeviceService.getDeviceSharedWith(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

    /**
     * Logs the number of device sessions and then each device key with its session at trace level.
     * It always returns "ok", so the details appear only in the log.
     */
    @GET
    @Path("/sessions")
    public String getSessions() {
    	Set<String> devices = sessions.devices();
    	log.trace(">>> Device's session size: " + devices.size());
    	for(String dev : devices) {
    		log.trace(">>> " + dev + " --> " + sessions.get(dev));
    	}
    	return "ok";
    }

	/**
	 * The pairing lookup uses only the MAC query value and has no session handling.
	 */
	@GET
	@Path("/restproxy/getpairing")
	@Override
	public GetPairingResponse getPairing(@QueryParam("mac") String mac) {
		return lanDeviceService.getPairing(mac);
	}

	/**
	 * Cancels the pairing for the given MAC and email, again with no session handling.
	 */
	@GET
	@Path("/restproxy/cancelpairing")
	@Override
	public CancelPairingResponse cancelPairing(@QueryParam("mac") String stargateMac, @QueryParam("email") String email) {
		return lanDeviceService.cancelPairing(stargateMac, email);
	}

	/**
	 * Ignores all request input and updates one fixed DNS record with a fixed host name, MAC and
	 * PUBLIC address type. It returns the same fixed text whatever the service does.
	 */
	@GET
	@Path("/dns/update")
	public String updateDns() {
		gatewayClientService.updateDnsRecord("test1234.host.example", "AC:81:12:25:76:41", DomainName.AddressType.PUBLIC);
		return "heh";
	}
	
	/**
	 * Removes the same fixed host name that updateDns writes.
	 */
	@GET
	@Path("/dns/remove")
	public String removeDns() {
		gatewayClientService.removeDnsRecord("test1234.host.example");
		return "heh";
	}
}

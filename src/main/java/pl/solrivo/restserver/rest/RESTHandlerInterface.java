/*
 * Declares the operations of the main REST service: gateway client and LAN device management,
 * video streaming and ICE setup, user accounts and passwords, messages, recording and events,
 * remote commands, and device sharing and pairing. It fixes only names, argument types and result
 * types, leaving behaviour to the implementing class. Most calls return a dedicated response type.
 * A few return model objects, lists, maps or plain strings directly.
 */
package pl.solrivo.restserver.rest;

import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationCheckData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ChangePassAsAdminData;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClientSendData;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordData;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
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

/**
 * REST service.
 *
 */
public interface RESTHandlerInterface
{
	/**
	 * Takes no argument, so the caller does not choose which gateway clients are listed.
	 */
	List<GatewayClient> getGatewayClients();

	/**
	 * Identifies the target by an activation code string rather than a numeric id, as do
	 * activeteLanDeviceClient, restartGatewayClient and executeScript.
	 */
	ActivateGcResponse activeteGatewaClient(String activationCode);

	RemoveResponse removeGatewayClient(Integer gatewayClientId);

	/**
	 * Takes a primitive int, so a null id cannot be passed; reportICEStatus does the same.
	 * ClusterHandler declares a method with this same signature.
	 */
	GCStatusResponse getGatewayClientStatus(int gatewayClientId);

	/**
	 * filter is a free-form string whose syntax this interface does not fix.
	 */
	GetLanDevicesResponse getLanDevices(String filter);

	List<LanDevice> getLanDevicesForGc(Integer gatewayClientId);

	/**
	 * Has the same parameter and return type as getLanDevicesForGc; here the two differ only in
	 * name.
	 */
	List<LanDevice> findLanDevices(Integer gatewayClientId);

	/**
	 * Takes the gateway client id together with a mac, an ip address and a port, and answers with
	 * a DeviceVerificationResponse instead of a list.
	 */
	DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gatewayClientId, String mac, String ipAddress, Integer port);

	SaveResponse addLanDevice(LanDevice lanDevice);

	/**
	 * Single-argument form. ClusterHandler's method with the same name and signature calls the
	 * video stream service with an extra false flag.
	 */
	VideoStreamParamsResponse getVideoStreamPameters(Integer lanDeviceId);

	RemoveResponse removeLanDevice(Integer lanDeviceId);

	/**
	 * Takes a paramName string next to the device id, as updateLanDeviceSettings does.
	 */
	SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String paramName);

	SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice lanDevice, String paramName);

	ICEParameters getICEParameters();

	/**
	 * candidates is a single String, so this interface does not fix how several values are packed
	 * into it.
	 */
	CandidatesResponse searchCandidates(Integer lanDeviceId, String candidates);

	/**
	 * referralCode travels as a separate argument, outside the User object.
	 */
	RegisterResponse registerUser(User user, String referralCode);

	AuthenticateResponse authenticateUser(AuthenticationData authenticationData);

	/**
	 * ensureLogedIn and logoutUser take no arguments, so the user they act on is not passed in.
	 */
	AuthenticateResponse ensureLogedIn();

	LogoutResponse logoutUser();

	AccountSettings getAccountSettings();

	UpdateAccountSettingsResponse updateUserSettings(AccountSettings accountSettings);

	RemoveUserResponse removeUser(Integer id);

	ForgotPasswordResponse forgotPassword(String pesel, String email);

	AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData checkData);

	VerifyPasswordStatus verifyPassword(String password);

	/**
	 * Both dates and the type arrive as Strings, and this interface does not fix their format.
	 */
	List<Message> getMessages(String fromDate, String toDate, String type);

	/**
	 * One method covers both directions, chosen by the enable flag.
	 */
	RecordingControlResponse recordingControl(Integer lanDeviceId, boolean enable);

	/**
	 * Maps an Integer key to a Boolean. getLanDevicesStatus is keyed the same way, with
	 * LanDeviceStatus values.
	 */
	Map<Integer, Boolean> getRecordingStatus();

	List<Event> getEvents();

	Event getEvent(Integer id);

	RemoveEventResponse removeEvent(Integer id);

	/**
	 * Returns a plain String instead of a response object, as reportICEStatus does.
	 */
	String reportVideoStatus(Integer lanDeviceId, boolean status, String message);

	UpdateSettingStatusResponse updateLanDeviceParam(Integer lanDeviceId, String name, String value);

	String reportICEStatus(int gatewayClientId, boolean status, String message);

	LanDevice getLanDevice(Integer lanDeviceId);

	Map<Integer, LanDeviceStatus> getLanDevicesStatus();

	UnregisterDeviceResponse unregisterDevice(String mac);

	/**
	 * Returns ChangePasswordResponse, whereas changePassword returns NewChangePasswordReponse from
	 * a ChangePasswordData argument.
	 */
	ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData data);
	
	/**
	 * This is the only parameter in the interface that carries a JAX-RS annotation, binding it to
	 * the userId query parameter.
	 */
	AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId);

	/**
	 * Takes a mac string, as unregisterDevice does, rather than a numeric id.
	 */
	UpdateDeviceResponse updateDevice(String mac);

	/**
	 * Activate action for camera.
	 * 
	 * @param activationCode
	 * @return response
	 */
	ActivateCameraResponse activeteLanDeviceClient(String activationCode);

	/**
	 * Return value of remote parameter. Only allowed parameters.
	 * 
	 * @param name
	 * @return reponse.
	 */
	ParameterValueResponse paramGet(String name);

	/**
	 * Check if gateway client has reported that configuration is valid.
	 * 
	 * @param lanDeviceId
	 * @return status
	 */
	StatusResponse checkConfigStatus(Integer lanDeviceId);

	/**
	 * Reconfigures lan device.
	 * 
	 * @param lanDeviceId
	 * @return status
	 */
	StatusResponse reconfigure(Integer lanDeviceId);

	/**
	 * Sends set of data.
	 * 
	 * @param sendData
	 * @return status
	 */
	GatewayClientResponse gatewayClientSendData(GatewayClientSendData sendData);

	/**
	 * Return public ip.
	 * 
	 * @param lanDeviceId
	 * @return ip
	 */
	IPAddressResponse getGatewayClientPublicIp(Integer lanDeviceId);

	/**
	 * Update firmware.
	 * 
	 * @param lanDeviceId
	 * @return
	 */
	SaveResponse updateFirmware(Integer lanDeviceId);

	/**
	 * Restarts gateway client.
	 * 
	 * @param activationCode
	 * @return
	 */
	GatewayClientResponse restartGatewayClient(String activationCode);

	/**
	 * Executes script on gateway client.
	 * 
	 * @param activationCode
	 * @param script commands separated by comma.
	 * @return
	 */
	GatewayClientResponse executeScript(String activationCode, String script);

	/**
	 * Update gateway client.
	 * 
	 * @param gatewayClientId
	 * @return
	 */
	GatewayClientResponse updateGatewayClient(Integer gatewayClientId);

	/**
	 * Shows a stargate activation code.
	 * 
	 * @return
	 */
	StatusResponse showStargateActivationCode();

	/**
	 * Returns report about an error.
	 * 
	 * @param id
	 * @param errorInfo
	 * @return
	 */
	ErrorReportResponse errorReport(Integer id, String errorInfo);

	/**
	 * Shares gc with a checked user.
	 * 
	 * @param gatewayClientId
	 * @param email
	 * @return
	 */
	ShareDeviceResponse shareDevice(Integer gatewayClientId, String email);

	/**
	 * Unshares gc with a checked user.
	 * 
	 * @param gatewayClientId
	 * @param login
	 * @return
	 */
	UnshareDeviceResponse unshareDevice(Integer gatewayClientId, String login);

	/**
	 * Returns which users device is shared with.
	 * 
	 * @param gatewayClientId
	 * @return
	 */
	DeviceSharedWithResponse getDeviceSharedWith(Integer gatewayClientId);

	/**
	 * Looks up the pairing by code alone, while cancelPairing needs the code together with a mac.
	 */
	GetPairingResponse getPairing(String code);

	CancelPairingResponse cancelPairing(String code, String mac);

	NewChangePasswordReponse changePassword(ChangePasswordData changePasswordData);
}

/*
 * Declares the LAN-device operations: discovering, verifying, adding and removing devices under a
 * gateway client, configuring and finalizing found devices, parameter updates, firmware upgrade,
 * product assignment, and sharing with other users by email. Devices are addressed by integer id,
 * by MAC string, or both, and getLanDeviceMACById converts an id to its MAC. The nested DeviceType
 * enum tells activateCamera whether it is dealing with a Camera or a NAS.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.ShareDeviceResponse;
import pl.solrivo.restserver.rest.response.UnshareDeviceResponse;

public interface LanDeviceServiceExt {
	
	/**
	 * An enum nested in an interface is implicitly static, so callers refer to it as
	 * LanDeviceServiceExt.DeviceType. Its two constants and null are the only values
	 * activateCamera can receive.
	 */
	public enum DeviceType{
		 Camera,NAS
	 };

	GetLanDevicesResponse getLanDevices(String gcMac, String sessionKey)
			throws InvalidSessionException;
	
	List<LanDevice> getLanDevicesForGc(Integer gcId)
			throws InvalidSessionException;

	/**
	 * This overload is keyed by gateway-client id and returns a plain list. The no-argument
	 * findLanDevices below returns a FoundLanDevices object instead.
	 */
	List<LanDevice> findLanDevices(Integer gcId)
			throws InvalidSessionException;

	DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gcId, String username, String password,
			Integer productId) throws InvalidSessionException;

	SaveResponse addLanDevice(LanDevice lanDevice)
			throws InvalidSessionException;

	RemoveResponse removeLanDevice(Integer lanDeviceId)
			throws InvalidSessionException;

	FoundLanDevices findLanDevices()
			throws InvalidSessionException;

	ConfigureFoundLanDevicesResult configureFoundLanDevices()
			throws InvalidSessionException;

	List<LanDevice> finalizeConfiguration(boolean disablePendingDevices)
			throws InvalidSessionException;

	void updateIpAddresses();
	
	/**
	 * This overload of updateIpAddresses takes one MAC, named lainMac here. The no-argument form
	 * above takes no target.
	 */
	void updateIpAddresses(String lainMac);

	ActivateCameraResponse activateCamera(String cameraMac,
			boolean activateStatus, DeviceType dt)
			throws InvalidSessionException;

	WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId)
			throws InvalidSessionException;

	/**
	 * Unlike updateLanDeviceParamWithAuth below, this takes a paramId and declares no
	 * InvalidSessionException.
	 */
	UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId,
			Integer paramId, String value, String url);

	UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId,
			String value, String url) throws InvalidSessionException;

	String getLanDeviceMACById(Integer lanDeviceId)
			throws InvalidSessionException;

	String getLanDeviceIpAndPortById(Integer lanDeviceId)
			throws InvalidSessionException;

	CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(
			Integer lanDeviceId) throws InvalidSessionException;

	ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer lanDeviceId)
			throws InvalidSessionException;

	/**
	 * Takes both a lanDeviceId and a MAC string. This declaration does not fix which of the two an
	 * implementation uses.
	 */
	LanDevice getLanDevice(Integer lanDeviceId, String mac)
			throws InvalidSessionException;

	Map<Integer, LanDeviceStatus> getStatus()
			throws InvalidSessionException;

	Rssi checkRssi(Integer lanDeviceId)
			throws InvalidSessionException;

	void updateLanDeviceAfterConnect(String lanMAC);

	UpgradeFirmwareStatus upgradeFirmware(Integer lanDeviceId)
			throws InvalidSessionException;

	CheckDeviceTrialProductResponse checkDeviceTrialProduct(String mac)
			throws InvalidSessionException;

	void manageDevicesProduct()
			throws InvalidSessionException;

	/**
	 * The product argument is typed as the nested DeviceProduct.DeviceProductType, so only its
	 * constants or null can be passed.
	 */
	UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId,
			DeviceProduct.DeviceProductType deviceProductName)
			throws InvalidSessionException;
	
	/**
	 * Sharing and unsharing identify the other user by an email string, while getDeviceSharedWith
	 * needs only the device id.
	 */
	ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email)
			throws InvalidSessionException;
	
	UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email)
			throws InvalidSessionException;
	
	DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId)
			throws InvalidSessionException;
	

}

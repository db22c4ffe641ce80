/*
 * Drives a network camera through HTTP GET requests to its CGI paths, sent by the HTTP client
 * service of the gateway client the camera sits behind. Most calls go through the three private
 * get overloads: stored or given credentials, the camera's IP address and its port become a URL,
 * which is sent under the gateway's serial number, and the result is then mapped to the status
 * type the caller needs. Settings work is handed to the injected CameraVivotekSettings bean. init
 * changes the root password first, so the checks and setting updates after it already use the
 * device's stored password.
 */
package pl.solrivo.containerserver.landevice.vivotek;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.SettingParam;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

/**
 * Driver of Vivotek cameras, reached by their CGI commands (getparam.cgi, setparam.cgi, editaccount.cgi,
 * camctrl.cgi) through the HTTP client of their gateway device. The settings are sent by CameraVivotekSettings.
 */
@Component("CameraVivotekGeneric")
@Scope("prototype")
public class CameraVivotekGeneric extends GenericLanDevice {

	/**
	 * getVideoQuality is static and cannot reach an instance logger, so it warns through this one.
	 */
	private static Logger staticLog = Logger.getLogger(CameraVivotekGeneric.class);

	/**
	 * Key of the DeviceDescEntity looked up in init; the same string names the Spring bean.
	 */
	public static final String DRIVER_CLASS = "CameraVivotekGeneric";

	private static final int DEFAULT_PORT = 80;
	private static final String DEFAULT_USER = "root";
	private static final String DEFAULT_PASS = "";
	private static final String DEFAULT_VIDEO_ENCODING = "MJPEG";

	/**
	 * Reads the model name; init, reconfigure and checkConfiguration use it as the reachability
	 * probe, and getConnCheckUrl returns it.
	 */
	private static final String CONN_CHECK_URL = "/cgi-bin/viewer/getparam.cgi?system_info_modelname";
	private static final String SERIAL_NUMBER_URL = "/cgi-bin/viewer/getparam.cgi?system_info_serialnumber";
	private static final String FIRMWARE_VERSION_URL = "/cgi-bin/viewer/getparam.cgi?system_info_firmwareversion";
	private static final String RSSI_URL = "/cgi-bin/admin/getparam.cgi?wireless_rssi";
	/**
	 * The URL-encoded new password is appended after userpass=, so this prefix must stay the last
	 * query parameter.
	 */
	private static final String CHANGE_ROOT_PASSWORD_URL = "/cgi-bin/admin/editaccount.cgi?method=edit&username=root&userpass=";
	/**
	 * MULTILINE lets ^ and $ match at each line of the scan output; the groups are BSSID, channel,
	 * signal (which may be negative), encryption and the SSID, which may contain spaces.
	 */
	private static final Pattern WLAN_ACCESS_POINT = Pattern.compile("^(\\S+) (\\d+) (-?\\d+) (WPA2|none) ([^\\r\\n]+)$", Pattern.MULTILINE);

	private CameraVivotekSettings cameraSettings;

	/**
	 * init, reconfigure, updateSettings, updateSingleSetting, getSupportedSettings and
	 * checkConfiguration all delegate to this bean.
	 */
	@Autowired
	@Required
	public void setCameraSettings(CameraVivotekSettings cameraSettings) {
		this.cameraSettings = cameraSettings;
	}

	/** Frame rates, JPEG quality and bit rates of a video quality level (VideoQualityLevel name). */
	public static VideoQuality getVideoQuality(String videoQualityLevel) {
		// Each level raises every value over the one below it: MJPEG fps 5, 10, 15, 30 and bit
		// rates from 256000 to 2000000 for LOW, MEDIUM, GOOD and BEST. MPEG-4 and H.264 get the
		// same pair at each level.
		if ("LOW".equals(videoQualityLevel)) {
			return new VideoQuality().setFpsMjpeg(5).setQualityMjpeg(2).setFpsAvc(10)
					.setBitrateMpeg4(256000, 128000).setBitrateH264(256000, 128000);
		} else if ("MEDIUM".equals(videoQualityLevel)) {
			return new VideoQuality().setFpsMjpeg(10).setQualityMjpeg(3).setFpsAvc(15)
					.setBitrateMpeg4(512000, 256000).setBitrateH264(512000, 256000);
		} else if ("BEST".equals(videoQualityLevel)) {
			return new VideoQuality().setFpsMjpeg(30).setQualityMjpeg(5).setFpsAvc(30)
					.setBitrateMpeg4(2000000, 1000000).setBitrateH264(2000000, 1000000);
		}
		// GOOD is also the fallback: null or any other string, e.g. "HIGH", fails all three
		// checks, logs a warning and gets the GOOD values below.
		if (!"GOOD".equals(videoQualityLevel)) {
			staticLog.warn("Unknown video quality " + videoQualityLevel + ", using GOOD.");
		}
		return new VideoQuality().setFpsMjpeg(15).setQualityMjpeg(4).setFpsAvc(20)
				.setBitrateMpeg4(1000000, 512000).setBitrateH264(1000000, 512000);
	}

	@Override
	public ControlParams getControlParams() {
		// A new object on each call, holding only the paths and query strings of camctrl.cgi, with
		// no host or port.
		ControlParams controlParams = new ControlParams();
		controlParams.setPanLeft("/cgi-bin/viewer/camctrl.cgi?move=left");
		controlParams.setPanRight("/cgi-bin/viewer/camctrl.cgi?move=right");
		controlParams.setPanUp("/cgi-bin/viewer/camctrl.cgi?move=up");
		controlParams.setPanDown("/cgi-bin/viewer/camctrl.cgi?move=down");
		controlParams.setPanCenter("/cgi-bin/viewer/camctrl.cgi?move=home");
		controlParams.setZoomIn("/cgi-bin/viewer/camctrl.cgi?zoom=tele");
		controlParams.setZoomOut("/cgi-bin/viewer/camctrl.cgi?zoom=wide");
		return controlParams;
	}

	@Override
	public CameraDiscoveryService getCameraDiscoveryService() {
		// Both discovery lookups are handed to the service factory, and no camera request is made
		// here.
		return serviceFactory.getVivotekCameraDiscoveryService();
	}

	@Override
	public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
		return serviceFactory.getVivotekCameraIpAddressDiscoveryService().getCameraIpAddress(gatewayClientMac, lanDeviceMac);
	}

	@Override
	public AccessVerificationStatus verify(LanDevice device) {
		log.debug("start verify(device=" + device.getMac() + ")");
		// A missing port, user or password is filled with the default on the passed LanDevice
		// itself, so the caller sees the change, and only then does checkStatus run.
		if (device.getPort() == null) {
			device.setPort(DEFAULT_PORT);
		}
		if (device.getUser() == null) {
			device.setUser(DEFAULT_USER);
		}
		if (device.getPass() == null) {
			device.setPass(DEFAULT_PASS);
		}
		return checkStatus(device);
	}

	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
		// A missing response or result counts as no answer, as does any result other than OK and
		// NOACCESS.
		if (response == null || response.getResult() == null) {
			return AccessVerificationStatus.NOANSWER;
		}
		switch (response.getResult()) {
			case OK:
				return AccessVerificationStatus.OK;
			case NOACCESS:
				return AccessVerificationStatus.NOACCESS;
			default:
				return AccessVerificationStatus.NOANSWER;
		}
	}

	@Override
	public String getConnCheckUrl() {
		return CONN_CHECK_URL;
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.BASIC;
	}

	/**
	 * Sets the description of the camera, changes its root password from currentAdminPassword to the
	 * device's password and sends all its settings. MANUAL when the camera refuses the credentials.
	 */
	@Override
	public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
		log.debug("start init(device=" + device.getMac() + ")");
		// Without the description row the device cannot be tied to this driver, so init stops with
		// ERROR before any request to the camera.
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDescByDriverclass(DRIVER_CLASS);
		if (deviceDesc == null) {
			log.warn("No deviceDesc found for driver class " + DRIVER_CLASS + ".");
			return ConfigurationStatus.ERROR;
		}
		device.setDeviceDesc(deviceDesc);
		// An encoding already stored is kept; only null becomes MJPEG.
		if (device.getVideoEncoding() == null) {
			device.setVideoEncoding(DEFAULT_VIDEO_ENCODING);
		}

		// The password is changed only when an old one is given and differs from the stored one;
		// equal old and stored passwords skip straight to the check below.
		if (currentAdminPassword != null && device.getPass() != null && !device.getPass().equals(currentAdminPassword)) {
			String encodedPass;
			try {
				// Encoding keeps characters such as & or space from breaking the query: "a&b c" is
				// sent as "a%26b+c".
				encodedPass = URLEncoder.encode(device.getPass(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.warn("Cannot encode the password of camera " + device.getMac() + ": " + e.getMessage());
				return ConfigurationStatus.ERROR;
			}
			// Authenticates with the old password, since the camera still has it; a refused login
			// returns MANUAL and the settings are never sent.
			HTTPClientServiceResult response = get(device, device.getUsername(), currentAdminPassword,
					CHANGE_ROOT_PASSWORD_URL + encodedPass);
			ConfigurationStatus status = toConfigurationStatus(response);
			if (status != ConfigurationStatus.OK) {
				log.debug("Failed to change the root password of camera " + device.getMac() + ": " + status);
				return status;
			}
		}

		// Runs with the stored password, which after a successful change is the new one; settings
		// are sent only when this check is OK.
		HTTPClientServiceResult response = get(device, CONN_CHECK_URL);
		ConfigurationStatus status = toConfigurationStatus(response);
		if (status == ConfigurationStatus.OK) {
			cameraSettings.update(device, true);
		}
		return status;
	}

	@Override
	public ConfigurationStatus reconfigure(LanDeviceEntity device) {
		log.debug("start reconfigure(device=" + device.getMac() + ")");
		// The same check-then-send as the end of init, with the stored credentials and no password
		// change.
		ConfigurationStatus status = toConfigurationStatus(get(device, CONN_CHECK_URL));
		if (status == ConfigurationStatus.OK) {
			cameraSettings.update(device, true);
		}
		return status;
	}

	@Override
	public void updateSettings(LanDeviceEntity device) {
		// Passes false where init and reconfigure pass true.
		cameraSettings.update(device, false);
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
		log.debug("start updateSingleSetting(device=" + device.getMac() + ", paramName=" + paramName + ")");
		// Only names in the settings bean's map are accepted.
		SettingParam settingParam = cameraSettings.getCameraSettings().get(paramName);
		if (settingParam == null) {
			log.debug("Parameter " + paramName + " is not supported by " + DRIVER_CLASS + ".");
			return UpdateSettingStatus.FAILED_PARAMNOTFOUND;
		}
		// Self-sendable parameters get their own request and the others a generic single-setting
		// one; either way the bean returns the complete URL, which is sent as is, not through
		// buildUrl.
		String url = settingParam.isSelfSendable()
				? cameraSettings.createDedicatedSendSettingsRequest(device, settingParam, paramValue)
				: cameraSettings.createSendSingleSettingRequest(device, paramName, paramValue);
		HTTPClientServiceResult response = get(device.getGatewayClient().getSerialNumber(), url);
		if (response == null || response.getResult() == null) {
			return UpdateSettingStatus.FAILED_NOANSEWER;
		}
		switch (response.getResult()) {
			case OK:
				// Value and remote value are set together so that checkConfiguration sees them as
				// equal; a device with no stored parameter of this name still gets SUCCESS with
				// nothing stored.
				LanDeviceParamEntity param = device.getParam(paramName);
				if (param != null) {
					param.setValue(paramValue);
					param.setRemoteValue(paramValue);
				}
				return UpdateSettingStatus.SUCCESS;
			case NOACCESS:
				return UpdateSettingStatus.FAILED_NOACCESS;
			case NOANSWER:
				return UpdateSettingStatus.FAILED_NOANSEWER;
			default:
				return UpdateSettingStatus.ERROR;
		}
	}

	@Override
	public Set<String> getSupportedSettings() {
		// A copy, so a caller that changes the set does not change the settings map.
		return new HashSet<String>(cameraSettings.getCameraSettings().keySet());
	}

	/** The camera's serial number, which is its MAC address without separators. */
	@Override
	public String getMacAddress(LanDeviceEntity device) {
		return getParamValue(get(device, SERIAL_NUMBER_URL), "system_info_serialnumber");
	}

	/**
	 * The access points scanwlan.sh finds, run on the camera's own gateway client. Its output has one line an access
	 * point, "BSSID CHANNEL SIGNAL ENCRYPTION SSID", e.g. "00:0A:0B:0C:0D:01 6 -48 WPA2 Home net": signal in dBm,
	 * encryption WPA2 (with AES-CCMP) or none, the SSID the rest of the line. Other lines are skipped.
	 */
	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		log.debug("start getWirelessNetworks(device=" + device.getMac() + ")");
		List<WlanAccessPoint> accessPoints = new ArrayList<WlanAccessPoint>();
		// The scan runs by the camera's MAC on its gateway client, not as a request to the camera;
		// no output gives an empty list.
		String output = serviceFactory.getSearchWlanAccessPointsService().searchWlanAccessPoints(device.getMac());
		if (output == null) {
			return accessPoints;
		}
		Matcher matcher = WLAN_ACCESS_POINT.matcher(output);
		while (matcher.find()) {
			WlanAccessPoint accessPoint = new WlanAccessPoint();
			accessPoint.setWlanMode(WlanAccessPoint.WlanMode.INFRASTRUCTURE);
			accessPoint.setBssid(matcher.group(1));
			accessPoint.setChannel(Integer.valueOf(matcher.group(2)));
			accessPoint.setSignalStrength(Integer.valueOf(matcher.group(3)));
			List<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
			// Only WPA2 adds a mode, as WPA2 with AES-CCMP; "none" leaves the list empty.
			if ("WPA2".equals(matcher.group(4))) {
				encryptionModes.add(new EncryptionMode(EncryptionMode.Encryption.WPA2, EncryptionMode.Algorithm.AES_CCMP));
			}
			accessPoint.setEncryptionModes(encryptionModes);
			accessPoint.setSsid(matcher.group(5));
			accessPoints.add(accessPoint);
		}
		return accessPoints;
	}

	/** Compares the settings the camera has with the ones stored for it. */
	@Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
		// Reachability is checked first; if the camera does not answer OK, the stored values are
		// not compared at all.
		HTTPClientServiceResult response = get(device, CONN_CHECK_URL);
		if (response == null || response.getResult() == null) {
			return CheckConfigurationStatus.FAILED_NOANSWER;
		}
		switch (response.getResult()) {
			case OK:
				break;
			case NOACCESS:
				return CheckConfigurationStatus.FAILED_NOACCESS;
			case NOANSWER:
				return CheckConfigurationStatus.FAILED_NOANSWER;
			default:
				return CheckConfigurationStatus.ERROR;
		}
		if (device.getLanDeviceParams() != null) {
			for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
				// Parameters outside the supported set or with a null stored value are ignored;
				// e.g. value "15" with remote value "10", or with remote value null, makes the
				// result INCORRECT.
				if (cameraSettings.getCameraSettings().containsKey(param.getName()) && param.getValue() != null
						&& !param.getValue().equals(param.getRemoteValue())) {
					log.debug("Parameter " + param.getName() + " of camera " + device.getMac() + " differs.");
					return CheckConfigurationStatus.INCORRECT;
				}
			}
		}
		// Also the result when the device has no parameters.
		return CheckConfigurationStatus.CORRECT;
	}

	@Override
	public String getVersion(LanDeviceEntity device) {
		return getParamValue(get(device, FIRMWARE_VERSION_URL), "system_info_firmwareversion");
	}

	/** No firmware newer than the camera's is known here. */
	@Override
	public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
		return Boolean.TRUE;
	}

	@Override
	public boolean upgradeFirmware(LanDeviceEntity device) {
		log.debug("No firmware to upgrade camera " + device.getMac() + " to.");
		// Returns false without any request to the camera.
		return false;
	}

	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		String value = getParamValue(get(device, RSSI_URL), "wireless_rssi");
		if (value == null) {
			return null;
		}
		try {
			// E.g. the answer line wireless_rssi='-52' gives -52; a failed request, a missing line
			// or a value that is not an integer gives null.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.debug("Unexpected RSSI value " + value + " of camera " + device.getMac());
			return null;
		}
	}

	/**
	 * The three get overloads form a chain: stored credentials first, then a URL that buildUrl
	 * makes from user, password, IP address and port, then the request through the HTTP client
	 * service under the gateway's serial number.
	 */
	private HTTPClientServiceResult get(LanDeviceEntity device, String path) {
		return get(device, device.getUsername(), device.getPass(), path);
	}

	private HTTPClientServiceResult get(LanDeviceEntity device, String user, String pass, String path) {
		return get(device.getGatewayClient().getSerialNumber(), buildUrl(user, pass, device.getIpAddress(), device.getPort(), path));
	}

	private HTTPClientServiceResult get(String gatewayClientId, String url) {
		try {
			// A malformed URL becomes an ERROR result instead of an exception, so callers fall
			// into their ERROR branches.
			return serviceFactory.getHttpClientService().get(gatewayClientId, new URL(url));
		} catch (MalformedURLException e) {
			log.warn("Malformed camera URL: " + e.getMessage());
			return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
		}
	}

	/**
	 * A missing response or result and NOANSWER give FAILED, NOACCESS gives MANUAL, and any result
	 * other than OK gives ERROR; e.g. the ERROR result of a malformed URL gives ERROR.
	 */
	private static ConfigurationStatus toConfigurationStatus(HTTPClientServiceResult response) {
		if (response == null || response.getResult() == null) {
			return ConfigurationStatus.FAILED;
		}
		switch (response.getResult()) {
			case OK:
				return ConfigurationStatus.OK;
			case NOACCESS:
				return ConfigurationStatus.MANUAL;
			case NOANSWER:
				return ConfigurationStatus.FAILED;
			default:
				return ConfigurationStatus.ERROR;
		}
	}

	/** Value of name in a getparam.cgi answer (lines name='value'), or null. */
	private static String getParamValue(HTTPClientServiceResult response, String name) {
		if (response == null || response.getResult() != HTTPClientServiceResult.Result.OK || response.getBodyAsText() == null) {
			return null;
		}
		// The name is quoted so that its characters match literally; quotes around the value are
		// optional, the value runs to the closing quote or the line end, and the first match wins:
		// name='abc' and name=abc both give abc.
		Matcher matcher = Pattern.compile(Pattern.quote(name) + "='?([^'\\r\\n]*)'?").matcher(response.getBodyAsText());
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}

package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

/**
 * Driver of a kind of LAN device (camera, NAS, web interface): verifies access to it, configures it and
 * reads or changes its settings, through the gateway device it is connected to. Drivers are prototype
 * beans named by the driver class of their device description (see DeviceDriverFactory).
 */
public abstract class GenericLanDevice {

	/** Address of a device served by the gateway device itself, as the gateway device sees it. */
	protected static final String LOCAL_IP_ADDRESS = "127.0.0.1";

	/** Gateway device type of a camera with an integrated gateway client. */
	protected static final int INTEGRATED_DEVICE_TYPE = 0x10;

	protected final Logger log = Logger.getLogger(getClass());

	protected DeviceDescDAO deviceDescDAO;
	protected ContainerserverServiceFactory serviceFactory;

	public static enum AuthType {
		BASIC, DIGEST
	}

	public static enum ConfigurationStatus {
		OK, FAILED, MANUAL, ERROR
	}

	@Autowired
	@Required
	public void setDeviceDescDAO(DeviceDescDAO deviceDescDAO) {
		this.deviceDescDAO = deviceDescDAO;
	}

	@Autowired
	@Required
	public void setServiceFactory(ContainerserverServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	/** URLs (paths) of the device's pan, tilt and zoom commands, or null. */
	public abstract ControlParams getControlParams();

	/** Sends the changed settings of the device to it. */
	public abstract void updateSettings(LanDeviceEntity device);

	public abstract UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue);

	/** Names of the device params the driver sends to the device. */
	public abstract Set<String> getSupportedSettings();

	/** Authentication the device uses when it calls back (events), or null for none. */
	public abstract AuthType getAuthType();

	/** MAC address of the device found at the device's IP address, or null. */
	public abstract String getMacAddress(LanDeviceEntity device);

	public abstract List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device);

	/** Path of the device's URL that checkStatus requests, or null. */
	public abstract String getConnCheckUrl();

	public abstract CheckConfigurationStatus checkConfiguration(LanDeviceEntity device);

	public abstract ConfigurationStatus reconfigure(LanDeviceEntity device);

	public abstract String getVersion(LanDeviceEntity device);

	public abstract Boolean isFirmwareUpToDate(LanDeviceEntity device);

	public abstract boolean upgradeFirmware(LanDeviceEntity device);

	/** Wi-Fi signal strength of the device, or null. */
	public abstract Integer checkRSSI(LanDeviceEntity device);

	/** Checks access to a device before it is configured; sets its port and default credentials. */
	public abstract AccessVerificationStatus verify(LanDevice device);

	/** Translates the device's answer to the request of checkStatus. */
	protected abstract AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device);

	/** Requests the connection check URL of the device through its gateway device. */
	public AccessVerificationStatus checkStatus(LanDevice device) {
		log.debug("start checkStatus(device=" + device + ")");
		String connCheckUrl = getConnCheckUrl();
		if (connCheckUrl == null) {
			return AccessVerificationStatus.OK;
		}
		try {
			URL url = new URL(buildUrl(device.getUser(), device.getPass(), device.getIpAddress(), device.getPort(), connCheckUrl));
			HTTPClientServiceResult response = serviceFactory.getHttpClientService().get(device.getGatewayClient().getMac(), url);
			return processCheckStatusResponse(response, device);
		} catch (MalformedURLException e) {
			log.warn("Malformed connection check URL of device " + device.getMac() + ": " + e.getMessage());
			return AccessVerificationStatus.NOANSWER;
		}
	}

	/** Prepares a newly added device (description, settings); the base only accepts it. */
	public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
		log.debug("start init(device=" + device.getMac() + ")");
		return ConfigurationStatus.OK;
	}

	/** Service that finds devices of this driver in the LAN of a gateway device, or null if there is none. */
	public CameraDiscoveryService getCameraDiscoveryService() {
		return null;
	}

	/** IP address of the LAN device in the LAN of the gateway device, or null if it is not found. */
	public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
		log.debug("start getIpAddress(gatewayClientMac=" + gatewayClientMac + ", lanDeviceMac=" + lanDeviceMac + ")");
		CameraDiscoveryService discoveryService = getCameraDiscoveryService();
		if (discoveryService == null || lanDeviceMac == null) {
			return null;
		}
		List<DiscoveredLanDevice> devices = discoveryService.discover(gatewayClientMac);
		if (devices == null) {
			return null;
		}
		for (DiscoveredLanDevice device : devices) {
			if (lanDeviceMac.equalsIgnoreCase(device.getMac())) {
				return device.getIpAddress();
			}
		}
		return null;
	}

	/**
	 * The LAN device with the MAC address behind the gateway device, to be verified and configured: a device
	 * of an integrated gateway device or one without discovery is served by the gateway device itself.
	 */
	public LanDevice getLanDevice(GatewayDevice gatewayDevice, String lanDeviceMac) {
		log.debug("start getLanDevice(gatewayDevice=" + gatewayDevice.getMac() + ", lanDeviceMac=" + lanDeviceMac + ")");
		String ipAddress;
		if (isIntegrated(gatewayDevice) || getCameraDiscoveryService() == null) {
			ipAddress = LOCAL_IP_ADDRESS;
		} else {
			ipAddress = getIpAddress(gatewayDevice.getMac(), lanDeviceMac);
		}
		if (ipAddress == null) {
			log.debug("Not found LAN device " + lanDeviceMac + " behind gateway device " + gatewayDevice.getMac());
			return null;
		}
		LanDevice device = new LanDevice();
		device.setMac(lanDeviceMac);
		device.setName(lanDeviceMac);
		device.setIpAddress(ipAddress);
		return device;
	}

	protected boolean isIntegrated(GatewayDevice gatewayDevice) {
		return gatewayDevice.getDeviceType() != null && gatewayDevice.getDeviceType() == INTEGRATED_DEVICE_TYPE;
	}

	/** http://user:pass@host[:port]path (user and pass percent-encoded), the form the gateway device's HTTP client takes credentials in. */
	protected static String buildUrl(String user, String pass, String host, Integer port, String path) {
		StringBuilder url = new StringBuilder("http://");
		if (user != null) {
			url.append(encodeCredential(user)).append(":").append(pass == null ? "" : encodeCredential(pass)).append("@");
		}
		url.append(host);
		if (port != null) {
			url.append(":").append(port);
		}
		if (path != null) {
			url.append(path);
		}
		return url.toString();
	}

	/** A user name or password percent-encoded to stand in a URL's user info. */
	public static String encodeCredential(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

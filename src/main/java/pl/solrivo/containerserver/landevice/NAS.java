/*
 * Spring prototype bean named "NAS" that handles a network storage LAN device as a subclass of
 * GenericNAS. verify only fills in connection defaults on the device object, and init attaches a
 * device description from the database and fixes the video encoding to MJPEG. Most other queries
 * return null or a fixed answer, so the device is reported as correctly configured, reconfigured
 * OK and on current firmware without being contacted. None of the methods keep state between
 * calls, and prototype scope gives each lookup its own instance.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

@Component("NAS")
@Scope("prototype")
public class NAS extends GenericNAS {

	@Override
	public ControlParams getControlParams() {
		return null;
	}

    @Override
	public void updateSettings(LanDeviceEntity device) {
		
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {		
		return null;
	}

	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
		return null;
	}

	@Override
	public Set<String> getSupportedSettings() {
		return null;
	}
	
	@Override
	public GenericLanDevice.AuthType getAuthType() {
		return null;
	}

	@Override
	public String getMacAddress(LanDeviceEntity device) {
		return null;
	}

	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		return null;
	}

	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
		return null;
	}

	@Override
	public String getConnCheckUrl() {
		return null;
	}
	
	@Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
        // Answers CORRECT for any device without inspecting it.
        return CheckConfigurationStatus.CORRECT;
	}

    @Override
    public ConfigurationStatus reconfigure(LanDeviceEntity device) {
        return ConfigurationStatus.OK;
    }

	@Override
	public String getVersion(LanDeviceEntity device) {
        return null;
	}

	@Override
    public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
        // Always reports current firmware, whatever device is passed.
        return true;
    }

	@Override
	public boolean upgradeFirmware(LanDeviceEntity device) {
		// Returning false signals that no upgrade was carried out.
		return false;
	}

	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		return null;
	}
	
	@Override
	public AccessVerificationStatus verify(LanDevice device) {
		log.debug("start verify(device="+device+")");

		// The port is overwritten on every call, even if the caller set one, while user and
		// password are filled only when null. For example, a null user becomes "root", but a user
		// of "admin" is kept.
		device.setPort(4080);
		
		if (device.getUser() == null) {
			device.setUser("root");
		}
		
		if (device.getPass() == null) {
			device.setPass("");
		}
		
		// OK is returned without any network check, so verification cannot fail here.
		return AccessVerificationStatus.OK;
	}

	@Override
	public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
		// The description is looked up by three fixed keys, and if none is found the method
		// returns ERROR and leaves the device unchanged.
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc("nas", "NAS", "generic");

		if (deviceDesc == null) {
			log.debug("No deviceDesc found for NAS. Retrieving generic deviceDesc.");
			return GenericLanDevice.ConfigurationStatus.ERROR;
		}
		device.setDeviceDesc(deviceDesc);
        // "MJPEG" is the one encoding that VideoQuality.getFps treats as non-AVC, so this device
        // reads the MJPEG frame rate.
        device.setVideoEncoding("MJPEG");
		
		log.trace("init(device="+device+")");
		return GenericLanDevice.ConfigurationStatus.OK;
	}
	
	
}

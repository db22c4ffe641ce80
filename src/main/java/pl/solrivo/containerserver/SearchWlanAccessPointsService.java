/*
 * Runs the WLAN scan script on a device and returns its output text. The LAN device record from
 * the DAO supplies the gateway client's version, which is compared with a minimum version read
 * from ParameterService to choose how the script is named. The command itself runs through
 * ExecCmdService.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CommandResult;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.util.Utils;

@Service
public class SearchWlanAccessPointsService {

	private static Logger log = Logger.getLogger(SearchWlanAccessPointsService.class);
	
	private ExecCmdService execCmdService;
	private ParameterService parameterService;
	private LanDeviceDAO lanDeviceDAO;
	
	@Autowired
	@Required
	public void setExecCmdService(ExecCmdService execCmdService) {
		this.execCmdService = execCmdService;
	}
	
	@Autowired
	@Required	
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	public String getUsesScriptsDirectoryMinimalVersion() {
		return parameterService.getParameterValue(ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
	}
	
	public String searchWlanAccessPoints(String deviceId) {
		// A matching, not-deleted device with a gateway client is required: a null device or
		// client throws NullPointerException in the version check below.
		LanDeviceEntity lanDevice = lanDeviceDAO.findNotDeletedLanDeviceByMac(deviceId);
		
		CommandResult result = null;
		// Clients at or above the minimum version get the bare name "scanwlan.sh"; older clients
		// get "./scanwlan.sh", a path relative to their working directory.
		if (Utils.isAtMinimalVersion(lanDevice.getGatewayClient().getVersion(), getUsesScriptsDirectoryMinimalVersion())) {
			log.debug("Executing scripts/scanwlan.sh on gdclient");
			result = execCmdService.executeCommand(deviceId, "scanwlan.sh");
		} else {
			log.debug("Executing (old) scanwlan.sh on gdclient");
			result = execCmdService.executeCommand(deviceId, "./scanwlan.sh");
		}
		
		// null here covers both no reply and a non-SUCCESS status from ExecCmdService.
		if (result != null) {
			log.trace("search wlan access points result: " + result);
			return result.getOutput();
		} else {
			log.trace("search wlan access points result: (null)");
			return null;
		}
	}
}

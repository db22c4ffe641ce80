/*
 * Reads gateway device details and triggers upgrades through the Connector, and combines stored
 * client sessions with those lookups to list the devices seen behind one public IP.
 * getDevicesWithPublicIp loads sessions from the DAO and then calls findById once per session, so
 * it costs one remote request per session. Both collaborators arrive through setters and must be
 * set before any method is used.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.ForceUpgradeResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.GetDeviceResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;

@Service
public class GatewayDeviceConnectionService {

	private static Logger log = Logger.getLogger(GatewayDeviceConnectionService.class);
	private Connector connector;
	private GatewayClientSessionDAO gatewayClientSessionDAO;

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	@Autowired
	@Required
	public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
		this.gatewayClientSessionDAO = gatewayClientSessionDAO;
	}

	public GatewayDevice findById(String deviceId) {
		log.debug("start findById(deviceId=" + deviceId + ")");

		// The reply status is not checked here, so any non-null reply returns whatever device it
		// carries.
		Response baseResponse = connector.get(deviceId, "/rest/device/" + deviceId, null, GetDeviceResponse.class);

		if (baseResponse == null) {
			return null;
		}

		GetDeviceResponse response = (GetDeviceResponse) baseResponse;

		return response.getDevice();
	}

	public boolean forceUpgrade(String deviceId) {
		log.debug("start forceUpgrade(deviceId=" + deviceId + ")");

		String path = "/rest/device/" + deviceId + "/forceUpgrade";

		Response baseResponse = connector.get(deviceId, path, null, ForceUpgradeResponse.class);

		if (baseResponse == null) {
			return false;
		}

		final ForceUpgradeResponse response = (ForceUpgradeResponse) baseResponse;

		// Only SUCCESS counts as done; a missing reply or any other status gives false.
		return response.getStatus() == Response.Status.SUCCESS;
	}

	public List<GatewayDevice> getDevicesWithPublicIp(String publicIp) {
		log.debug("start getDevicesWithPublicIp(publicIp=" + publicIp + ")");

		List<GatewayClientSessionEntity> sessions = gatewayClientSessionDAO.findSessionsByPublicIp(publicIp);

		// This path returns an immutable empty list, while the other path returns a mutable
		// ArrayList, so callers must not add to the result.
		if (sessions.isEmpty()) {
			return Collections.emptyList();
		}

		List<GatewayDevice> devices = new ArrayList<GatewayDevice>();

		for (GatewayClientSessionEntity session : sessions) {
			// The session's MAC is used as the device id. Lookups that return null are skipped, so
			// the list can be shorter than the sessions. Two sessions with the same MAC give two
			// lookups and two entries.
			GatewayDevice device = findById(session.getMac());

			if (device != null) {
				devices.add(device);
			}
		}

		return devices;
	}
}

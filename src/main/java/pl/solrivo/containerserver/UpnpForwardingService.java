/*
 * Asks a device to set up UPnP port forwarding and returns the device's SetUpUpnpForwardingResult.
 * The device id goes both into the path and into a query parameter, and the port is optional. No
 * reply or a FAILURE status gives null.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service
public class UpnpForwardingService {

	private Logger log = Logger.getLogger(UpnpForwardingService.class);
	
	private Connector connector;
	
	@Autowired
	@Required	
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public SetUpUpnpForwardingResult setUpUpnpForwarding(String deviceId, Integer upnpPort) {
		log.trace("start setUpUpnpForwarding(deviceId=" + deviceId + ", upnpPort=" + upnpPort + ")");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		// A null port is left out of the query instead of being sent as "null".
		if (upnpPort != null) {
			params.put("upnpPort", upnpPort.toString());
		}
		
		Response baseResponse = connector.get(deviceId, getPath(deviceId), params, SetUpUpnpForwardingResponse.class);
		
		if (baseResponse == null) {
			return null;
		}
		
		final SetUpUpnpForwardingResponse response = (SetUpUpnpForwardingResponse) baseResponse;
				
		// Only FAILURE maps to null; every other status returns the reply's result, unlike the
		// SUCCESS-only checks elsewhere.
		return response.getStatus() == Response.Status.FAILURE ? null : response.getResult();
	}
	
	private String getPath(String deviceId) {
		return "/rest/device/" + deviceId + "/setUpForwarding";
	}
}

/*
 * Base for make-specific camera discovery web services: a subclass supplies only the Make, and
 * discover asks the device to scan for that make through the Connector. No reply and a FAILURE
 * status are both logged and turned into an empty list, so callers cannot tell "nothing found"
 * from "request failed".
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.response.Response;

import java.util.Collections;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;

@WebService
public abstract class GenericCameraDiscoveryService implements CameraDiscoveryService {

	/**
	 * Output from every subclass is logged under the VivotekCameraDiscoveryService category.
	 */
	private static Logger log = Logger.getLogger(VivotekCameraDiscoveryService.class);
	
	private Connector connector;
		
	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}
	
	@Override
	public @WebResult(name = "devices") List<DiscoveredLanDevice> discover(@WebParam(name = "id") String deviceId) {
				
		Response baseResponse = connector.get(deviceId, getPath(deviceId), null, DiscoverDeviceResponse.class);
		if (baseResponse == null) {
			log.warn("Failed to discover devices for deivceId=" + deviceId + ")");
		
			return Collections.emptyList();
		}
		
		final DiscoverDeviceResponse response = (DiscoverDeviceResponse) baseResponse;
		
		if (response.getStatus() == Response.Status.FAILURE) {
			log.warn("Failed to discover devices for deivceId=" + deviceId + ")");	
			return Collections.emptyList();
		}
		
		// Any status other than FAILURE returns the reply's device list unchanged.
		return response.getDevices();
	}
	
	private String getPath(String deviceId) {
		// The make is lowercased with the default locale. For id "abc" and a constant named FOO
		// this gives "/rest/device/abc/discover/?make=foo", with a slash before the query.
		return "/rest/device/" + deviceId + "/discover/" + "?make=" + getMake().name().toLowerCase();
	}
	
	protected abstract Make getMake();
}

package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.util.List;

/** Finds the cameras in the LAN of a gateway device. */
public interface CameraDiscoveryService {

	List<DiscoveredLanDevice> discover(String deviceId);
}

/*
 * Looks up the IP address of a camera, identified by its MAC address, by asking the device server
 * behind a given device through the Connector. It returns the address on success and null on any
 * failure, logging the cause. An overload takes a LAN device entity and uses its gateway client's
 * serial number as the device id.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.DiscoverCameraIpAddressResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Service
public class VivotekCameraIpAddressDiscoveryService {

    private static Logger log = Logger
            .getLogger(VivotekCameraIpAddressDiscoveryService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(final Connector connector) {
        this.connector = connector;
    }

    /**
     * Returns the IP address reported by the server, or null when no response could be built or
     * the status is not SUCCESS.
     */
    public String getCameraIpAddress(final String deviceId, final String cameraMacAddress) {
        log.debug("start getCameraIpAddress(" + "deviceId=" + deviceId
                + ", cameraMacAddress=" + cameraMacAddress + ")");
        // Both values are URL-encoded. Example: deviceId "GW1" and mac "00:11" give
        // "/rest/device/GW1/discoverCameraIp?mac=00%3A11".
        final String path = "/rest/device/" + encode(deviceId) + "/discoverCameraIp?mac="
                + encode(cameraMacAddress);
        final Response baseResponse = connector.get(deviceId, path, null,
                DiscoverCameraIpAddressResponse.class);
        // Null here means Connector could not even build its CLUSTER_NOT_CONNECTED fallback; a
        // normal failure arrives as a response with a non-success status.
        if (baseResponse == null) {
            log.warn("Failed to get IP address for " + "deivceId=" + deviceId
                    + " (cameraMacAddress=" + cameraMacAddress + ")");
            return null;
        }
        final DiscoverCameraIpAddressResponse response = (DiscoverCameraIpAddressResponse) baseResponse;
        if (response.getStatus() == Response.Status.SUCCESS) {
            return response.getIpAddress();
        }
        log.warn("Failed to get IP address for " + "deivceId=" + deviceId
                + " (cameraMacAddress=" + cameraMacAddress + ")" + " cause: "
                + response.getErrorCode() + ".");
        return null;
    }

    /**
     * The entity must have a gateway client, or this throws NullPointerException before any
     * request is made.
     */
    public String getCameraIpAddres(final LanDeviceEntity device) {
        return getCameraIpAddress(device.getGatewayClient().getSerialNumber(),
                device.getMac());
    }

    /**
     * Same encoding as the other services. A null becomes "null", spaces become "%20", and the
     * UTF-8 catch does not run in practice.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        }
        catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}

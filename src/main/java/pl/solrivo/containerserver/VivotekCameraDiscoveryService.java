/*
 * Exposes a SOAP web service, also registered as a Spring bean, that asks the device server
 * through the shared Connector for LAN devices of Vivotek make found behind a given device. The
 * request path carries the URL-encoded device id and a lowercase make parameter. A missing
 * response or any non-success status is logged and reported as an empty list.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;

@WebService
@Service
public class VivotekCameraDiscoveryService implements CameraDiscoveryService {

    private static Logger log = Logger
            .getLogger(VivotekCameraDiscoveryService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(final Connector connector) {
        this.connector = connector;
    }

    @Override
    @WebResult(name = "devices")
    public List<DiscoveredLanDevice> discover(@WebParam(name = "id") final String deviceId) {
        // Connector finds the server for the device and follows one redirect; it returns null only
        // when it cannot build its fallback response, so the null check covers that case.
        final Response baseResponse = connector.get(deviceId, getPath(deviceId), null,
                DiscoverDeviceResponse.class);
        if (baseResponse == null) {
            log.warn("Failed to discover devices for " + "deivceId=" + deviceId
                    + ")");
            return Collections.emptyList();
        }
        // The cast holds because Connector deserializes into, or builds by reflection, the class
        // passed above.
        final DiscoverDeviceResponse response = (DiscoverDeviceResponse) baseResponse;
        if (response.getStatus() == Response.Status.SUCCESS) {
            return response.getDevices();
        }
        log.warn("Failed to discover devices for deivceId=" + deviceId + ", cause: "
                + response.getErrorCode() + ".");
        return Collections.emptyList();
    }

    private String getPath(final String deviceId) {
        // Example: deviceId "ab c" gives "/rest/device/ab%20c/discover?make=vivotek", since an
        // enum's name() is its constant name.
        return "/rest/device/" + encode(deviceId) + "/discover" + "?make="
                + Make.VIVOTEK.name().toLowerCase();
    }

    private static String encode(final String value) {
        try {
            // String.valueOf turns a null id into the text "null". URLEncoder writes spaces as
            // '+', which is rewritten to "%20" for use in a path. A literal '+' is already %2B, so
            // it is untouched. UTF-8 is always available in Java, so the catch does not run in
            // practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        }
        catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}

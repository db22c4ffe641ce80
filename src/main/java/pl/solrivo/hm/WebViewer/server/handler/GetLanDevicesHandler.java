/*
 * Answers a GetLANDevices action by asking the LAN device service for devices with a null first
 * argument and the type string "camera", then checks the response status before building the
 * result. A status other than SUCCESS is reported as a validation exception keyed
 * GET_LAN_DEVICES_STATUS_ followed by the status name. On success, the device list and the maximum
 * device count are copied into a GetLANDevicesResult.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLANDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLANDevicesResult;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class GetLanDevicesHandler implements ActionHandler<GetLANDevices, GetLANDevicesResult> {
    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public GetLANDevicesResult execute(GetLANDevices action, ExecutionContext context) throws ActionException {
        Log.debug("> GetLANDevices::Request: " + action.toString());
        GetLanDevicesResponse response = null;
        try {
            // The filter arguments are fixed here; no field of the action is read.
            response = lanDeviceService.getLanDevices(null, "camera");
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        if (response.status != GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS) {
            // Example: a status named X produces the key GET_LAN_DEVICES_STATUS_X, so each status
            // maps to its own message key on the client.
            ServerValidation.exception("GET_LAN_DEVICES_STATUS_" + response.status.toString(), "");
        }
        GetLANDevicesResult result = new GetLANDevicesResult();
        result.setLanDevices(response.devices);
        result.setMaxDeviceCount(response.maxDeviceCount);
        // Logged after the result is filled, so it shows the values as copied from the response.
        Log.debug("< GetLANDevices::Response: maxDeviceCount = " + result.getMaxDeviceCount() + " lanDevices = " + result.getLanDevices().toString());
        return result;
    }

    @Override
    public void rollback(GetLANDevices action, GetLANDevicesResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetLANDevices> getActionType() {
        return GetLANDevices.class;
    }
}

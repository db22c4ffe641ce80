/*
 * Saves a new LAN device sent by the client through the LAN device service. The device from the
 * request is logged and passed to addLanDevice. Any status other than SAVED becomes a validation
 * error with no field attached, and a session the service rejects becomes SESSION_ERROR. Success
 * returns the shared empty VoidResult.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.AddLANDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class AddLANDeviceHandler implements ActionHandler<AddLANDevice, VoidResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;
    @Override
    public VoidResult execute(AddLANDevice action, ExecutionContext context)
            throws ActionException {
        Log.info("> AddLANDevice::Request: " + action.getLd().toString());
        // Starts as an empty SaveResponse, which the service's response replaces when the call
        // returns.
        SaveResponse response = new SaveResponse();
        try {
            response = lanDeviceService.addLanDevice(action.getLd());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.info("< AddLANDevice::Response: " + response.status.toString());
        // The key is ADD_LAN_DEVICE_STATUS_ followed by the status name, so the client message
        // table needs one entry per non-SAVED status.
        if (response.status != SaveResponse.SaveStatus.SAVED)
            ServerValidation.exception("ADD_LAN_DEVICE_STATUS_" + response.status.toString(), "");
        return VoidResult.VOID;
    }

    /**
     * Does nothing, so a saved device is not removed when dispatch rolls back.
     */
    @Override
    public void rollback(AddLANDevice action, VoidResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<AddLANDevice> getActionType() {
        return AddLANDevice.class;
    }
}

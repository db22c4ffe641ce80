/*
 * Activates a camera from an activation code through the LAN device service, then turns the
 * outcome into either a result or a validation error for the client. execute logs the request and
 * calls the service with the code, the trial flag and the Camera device type. It then checks the
 * returned status together with the camera activation status. A setup started by a plugin may go
 * on when that status is NOTCONNECTED_TRYINSTALL; every other non-success outcome is reported
 * against the activation code field.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCamera;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.hm.WebViewer.shared.validation.ValidationPropertyEnum;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ActivateCameraHandler implements ActionHandler<ActivateCamera, ActivateCameraResult> {

    /**
     * Spring injects the LAN device service that performs the activation.
     */
    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public ActivateCameraResult execute(ActivateCamera action, ExecutionContext context)
            throws ActionException {
        Log.info("> ActivateCamera::Request: " + action.getActivationCode());
        ActivateCameraResponse response = null;
        try {
            response = lanDeviceService.activateCamera(action.getActivationCode(), action.getTrial(), LanDeviceServiceExt.DeviceType.Camera);
        } catch (InvalidSessionException e) {
            // A session the service rejects is reported under the key SESSION_ERROR, with no field
            // attached.
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.info("< ActivateCamera::Response: " + response.status.toString() + " " + (response.lanDevice == null ? "null" : response.lanDevice.toString()));
        // The else below belongs to the inner if. SUCCESS passes. Any other status gives the key
        // ACTIVATE_STATUS_ plus the status name, unless the camera status is
        // NOTCONNECTED_TRYINSTALL. In that case a non-plugin setup gets
        // ACTIVATE_STATUS_FAILED_NOTCONNECTED, and a plugin setup falls through to a normal
        // result.
        if (response.status != ActivateCameraResponse.ActivateStatus.SUCCESS)
            if (response.cameraActivationStatus != ActivateCameraResult.CameraActivationStatus.NOTCONNECTED_TRYINSTALL) {
                ServerValidation.exception("ACTIVATE_STATUS_" + response.status.toString(), ValidationPropertyEnum.ACTIVATION_CODE.toString());
            } else if (!action.isSetupByPlugin())
                // a plugin setup may go on with a camera that is not connected yet
                ServerValidation.exception("ACTIVATE_STATUS_FAILED_NOTCONNECTED", ValidationPropertyEnum.ACTIVATION_CODE.toString());

        ActivateCameraResult result = new ActivateCameraResult();
        // cameraActivationStatus already has the result's enum type, so it is copied as is. In the
        // plugin case the client receives NOTCONNECTED_TRYINSTALL.
        result.setStatus(response.cameraActivationStatus);
        return result;
    }

    /**
     * Does nothing, so a dispatch rollback leaves an activation in place.
     */
    @Override
    public void rollback(ActivateCamera action, ActivateCameraResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<ActivateCamera> getActionType() {
        return ActivateCamera.class;
    }
}

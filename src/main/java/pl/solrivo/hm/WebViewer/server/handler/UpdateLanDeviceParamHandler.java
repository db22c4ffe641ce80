/*
 * Changes one named parameter on one LAN device. execute sends the device id, parameter name and
 * value to the LAN device service's authenticated update call and maps the UpdateSettingStatus it
 * returns to an outcome. SUCCESS returns VOID. FAILED_NOACCESS and FAILED_NOANSEWER are reported
 * under keys that contain their own names. Every other status is folded into one generic error
 * key. Session failures become SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateLanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class UpdateLanDeviceParamHandler implements
        ActionHandler<UpdateLanDeviceParam, VoidResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public VoidResult execute(UpdateLanDeviceParam action,
            ExecutionContext context) throws ActionException {
        Log.info("> UpdateLanDeviceParam::Request: " + action.getLanDeviceId()
                + " " + action.getParamName() + " " + action.getParamValue());

        // Starts as ERROR so that, if the service never assigns it, the checks below fall through
        // to the generic error branch rather than reading an unset value.
        UpdateSettingStatus status = UpdateSettingStatus.ERROR;
        try {
            status = lanDeviceService.updateLanDeviceParamWithAuth(
                    action.getLanDeviceId(), action.getParamName(),
                    action.getParamValue());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // status.toString() requires a non-null value, so the service is expected never to return
        // null here.
        Log.info("< UpdateLanDeviceParam::Status: " + status.toString());

        // The empty SUCCESS branch is the only way to finish without an error. Only the two listed
        // statuses get their own key: FAILED_NOACCESS, for example, yields
        // UPDATE_LANDEVICE_PARAM_STATUS_FAILED_NOACCESS. Every other status, ERROR included,
        // yields UPDATE_LANDEVICE_PARAM_STATUS_ERROR.
        if (status.equals(UpdateSettingStatus.SUCCESS)) {
        } else if (status == UpdateSettingStatus.FAILED_NOACCESS
                || status == UpdateSettingStatus.FAILED_NOANSEWER) {
            ServerValidation.exception("UPDATE_LANDEVICE_PARAM_STATUS_"
                    + status.toString(), "");
        } else {
            ServerValidation.exception("UPDATE_LANDEVICE_PARAM_STATUS_ERROR", "");
        }
        return VoidResult.VOID;
    }

    /**
     * Nothing to undo: the parameter change made by the service stays in effect.
     */
    @Override
    public void rollback(UpdateLanDeviceParam action, VoidResult result,
            ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<UpdateLanDeviceParam> getActionType() {
        return UpdateLanDeviceParam.class;
    }

}

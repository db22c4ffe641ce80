/*
 * Has the LAN device service check the signal strength of a device chosen by id, and returns the
 * reading. A non-success status becomes a validation error, and a disconnected device gets its own
 * key. A session the service rejects is reported as SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckRssi;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckRssiResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class CheckRssiHandler implements ActionHandler<CheckRssi, CheckRssiResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;
    @Override
    public CheckRssiResult execute(CheckRssi action, ExecutionContext context)
            throws ActionException {

        // Starts as an empty Rssi, which the service's result replaces when the call returns.
        Rssi response = new Rssi();

        Log.info("> CheckRssi::Request: " + action.getLanDeviceId().toString());
        try {
            response = lanDeviceService.checkRssi(action.getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // getRssi can be null, and the log then prints the text null instead of a value.
        Log.info("< CheckRssi::Response: " + response.getStatus() + " " + (response.getRssi() == null ? "null" : response.getRssi().toString()));
        // The else belongs to the inner if. FAILED_DEVICEDISCONNECTED gives
        // CHECK_RSSI_STATUS_FAILED_DEVICEDISCONNECTED. Any other non-success status gives
        // CHECK_RSSI_STATUS_ERROR with the status name appended directly, with no separator
        // between them.
        if (response.getStatus() != Rssi.CheckRssiStatus.SUCCESS)
            if (response.getStatus() == Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED) {
                ServerValidation.exception("CHECK_RSSI_STATUS_" + response.getStatus().toString(), "");
            } else {
                ServerValidation.exception("CHECK_RSSI_STATUS_ERROR" + response.getStatus().toString(), "");
            }
        CheckRssiResult result = new CheckRssiResult();
        // The RSSI reading is stored in the result's state field.
        result.setState(response.getRssi());
        return result;
    }

    /**
     * Does nothing, since the check changes no state here.
     */
    @Override
    public void rollback(CheckRssi action, CheckRssiResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<CheckRssi> getActionType() {
        return CheckRssi.class;
    }
}

/*
 * Starts a firmware upgrade on one LAN device. execute asks the LAN device service to upgrade the
 * device named in the action and classifies the returned UpgradeFirmwareStatus. SUCCESS returns
 * VOID. A firmware that is already up to date and a disconnected device each get their own error
 * key. Any other status becomes a generic upgrade error. Session failures become SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.UpgradeFirmware;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class UpgradeFirmwareHandler implements
        ActionHandler<UpgradeFirmware, VoidResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public VoidResult execute(UpgradeFirmware action, ExecutionContext context)
            throws ActionException {

        // Set to null because it is assigned in the try block and read after it.
        UpgradeFirmwareStatus response = null;
        // getLanDeviceId() must be non-null, since toString is called on it.
        Log.info("> UpgradeFirmware::Request: "
                + action.getLanDeviceId().toString());

        try {
            response = lanDeviceService.upgradeFirmware(action
                    .getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // Logged by string concatenation rather than toString, so a null response prints as null
        // instead of failing.
        Log.info("< UpgradeFirmware::Response: " + response);

        // The checks use ==, so a null response matches none of the named statuses and lands in
        // the generic branch. FAILED_DEVICEDISCONNECTED yields
        // UPGRADE_FIRMWARE_STATUS_FAILED_DEVICEDISCONNECTED.
        if (response == UpgradeFirmwareStatus.SUCCESS) {
        } else if (response == UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE
                || response == UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED) {
            ServerValidation.exception("UPGRADE_FIRMWARE_STATUS_"
                    + response.toString(), "");
        } else {
            // Any status not named above, including null, is reported under this single key.
            ServerValidation.exception("UPGRADE_FIRMWARE_STATUS_ERROR", "");
        }
        return VoidResult.VOID;
    }

    /**
     * Empty: an upgrade started by the service is not cancelled on rollback.
     */
    @Override
    public void rollback(UpgradeFirmware action, VoidResult result,
            ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<UpgradeFirmware> getActionType() {
        return UpgradeFirmware.class;
    }

}

/*
 * Checks the configuration of a device chosen by id, using the service's admin variant of the
 * check, and returns the resulting status. Only the ERROR status becomes a validation error. Every
 * other status goes back to the client in the result. A session the service rejects is reported as
 * SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckDeviceConfiguration;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckDeviceConfigurationResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class CheckDeviceConfigurationHandler implements ActionHandler<CheckDeviceConfiguration, CheckDeviceConfigurationResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;
    @Override
    public CheckDeviceConfigurationResult execute(CheckDeviceConfiguration action, ExecutionContext context)
            throws ActionException {
        Log.info("> CheckDeviceConfiguration::Request: " + action.getLanDeviceId());
        CheckConfigurationStatus response = null;
        try {
            // Calls checkLanDeviceConfigurationAsAdmin, the admin variant, with the device id from
            // the action.
            response = lanDeviceService.checkLanDeviceConfigurationAsAdmin(action.getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.info("< CheckDeviceConfiguration::Response: " + response);
        // Comparing with == works for enum constants. The key becomes
        // CHECK_DEVICE_CONFIGURATION_STATUS_ followed by ERROR's string form, with no field
        // attached.
        if (response == CheckConfigurationStatus.ERROR)
            ServerValidation.exception("CHECK_DEVICE_CONFIGURATION_STATUS_" + response, "");
        CheckDeviceConfigurationResult result = new CheckDeviceConfigurationResult();
        // Any status other than ERROR reaches the client unchanged, so the client must handle
        // every remaining value.
        result.setStatus(response);
        return result;
    }

    /**
     * Does nothing, since the check changes no state here.
     */
    @Override
    public void rollback(CheckDeviceConfiguration action, CheckDeviceConfigurationResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<CheckDeviceConfiguration> getActionType() {
        return CheckDeviceConfiguration.class;
    }
}

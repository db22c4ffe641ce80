/*
 * Asks the LAN device service whether a trial is possible for the product behind an activation
 * code, and copies the trial details into the result. The whole service response is logged. A
 * non-SUCCESS status is reported with one fixed key, whatever the actual status. Otherwise six
 * fields are copied across one by one.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckDeviceTrialProduct;
import pl.solrivo.hm.WebViewer.shared.rpc.CheckDeviceTrialProductResult;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class CheckDeviceTrialProductHandler implements ActionHandler<CheckDeviceTrialProduct, CheckDeviceTrialProductResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public CheckDeviceTrialProductResult execute(CheckDeviceTrialProduct action, ExecutionContext context)
            throws ActionException {
        // The code is read once and reused for the service call.
        String activationCode = action.getActivationCode();
        Log.info("> CheckDeviceTrialProduct::Request: " + action.getActivationCode());
        CheckDeviceTrialProductResponse response = null;
        try {
            response = lanDeviceService.checkDeviceTrialProduct(activationCode);
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        // Logs the status, both trial dates and the possibleTrial and trialPassed flags.
        // automaticTrial and noProductSupport are copied but not logged.
        Log.info("< CheckDeviceTrialProduct::Response: " + response.getStatus().toString() + " " + response.getTrialDateValidFrom() + " " + response.getTrialDateValidTo() + " " + response.isPossibleTrial() + " " + response.isTrialPassed());
        // The key is always CHECK_DEVICE_PRODUCT_STATUS_FAILED and does not include the status
        // name, so the client cannot tell failure kinds apart.
        if (response.getStatus() != CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS)
            ServerValidation.exception("CHECK_DEVICE_PRODUCT_STATUS_FAILED", "");

        // Each response field is copied by hand, so a new field on the service response reaches
        // the client only if a line is added here.
        CheckDeviceTrialProductResult result = new CheckDeviceTrialProductResult();
        result.setPossibleTrial(response.isPossibleTrial());
        result.setTrialDateValidFrom(response.getTrialDateValidFrom());
        result.setTrialDateValidTo(response.getTrialDateValidTo());
        result.setTrialPassed(response.isTrialPassed());
        result.setAutomaticTrial(response.isAutomaticTrial());
        result.setNoProductSupport(response.isNoProductSupport());
        return result;
    }

    /**
     * Does nothing, since the check changes no state here.
     */
    @Override
    public void rollback(CheckDeviceTrialProduct action, CheckDeviceTrialProductResult result, ExecutionContext context) throws ActionException {

    }

    @Override
    public Class<CheckDeviceTrialProduct> getActionType() {
        return CheckDeviceTrialProduct.class;
    }
}

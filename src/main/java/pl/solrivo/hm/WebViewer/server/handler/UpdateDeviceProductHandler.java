/*
 * Serves the UpdateDeviceProduct action by asking the LAN-device service to set a device's product
 * type. A session failure becomes a SESSION_ERROR validation error. Every other failure uses one
 * fixed key, whatever the reply's status was. On SUCCESS, the product type and validity date from
 * the reply are copied into an UpdateDeviceProductResult, and the product name is left null. The
 * injected service is the only shared state.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateDeviceProduct;
import pl.solrivo.hm.WebViewer.shared.rpc.UpdateDeviceProductResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class UpdateDeviceProductHandler implements ActionHandler<UpdateDeviceProduct, UpdateDeviceProductResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;

	@Override
	public UpdateDeviceProductResult execute(UpdateDeviceProduct action, ExecutionContext context) throws ActionException {

		// The id and product type are joined with no separator, so id 12 and type TRIAL would log
		// as 12TRIAL. toString requires a non-null product type.
		Log.debug("> UpdateDeviceProduct::Request:  " + action.getLanDeviceId() + action.getProductType().toString());
		
        UpdateDeviceProductResponse response = null;
        try {
        	// The reply type comes from the shared model package, not from the REST response
        	// package the other handlers use.
        	response = lanDeviceService.updateDeviceProduct(action.getLanDeviceId(), action.getProductType());
        } 
        catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.debug("< UpdateDeviceProduct::Response: " + response.toString());

        // The status is not put into the key. Every non-SUCCESS case reports
        // UPDATE_DEVICE_PRODUCT_STATUS_FAILED.
        if (response.getStatus() != UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
            ServerValidation.exception("UPDATE_DEVICE_PRODUCT_STATUS_FAILED", "");
        }
		
        UpdateDeviceProductResult result = new UpdateDeviceProductResult();
        // The product type comes from the service's reply, not from the request.
        result.setProductType(response.getProductType());
        // The result's trial-date field is filled from the reply's getValidTo value.
        result.setTrialDateValidFrom(response.getValidTo());
        // No product name is supplied, so clients reading it get null.
        result.setProductName(null);
        
		return result;
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(UpdateDeviceProduct action, UpdateDeviceProductResult result, ExecutionContext context) throws ActionException {
	}

	public Class<UpdateDeviceProduct> getActionType() {
		return UpdateDeviceProduct.class;
	}

}

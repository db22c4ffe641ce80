/*
 * Handles FindNewLanDevices by asking the LAN device service to search for devices and copying
 * values from the returned FoundLanDevices into a FindNewLanDevicesResult. Five values are copied
 * one by one: total, available, unavailable, unsupported and anotherAccountAssigned. A value added
 * to FoundLanDevices reaches the caller only if a matching setter call is added here. An invalid
 * session is reported as SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.FindNewLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.FindNewLanDevicesResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class FindNewLanDevicesHandler implements
		ActionHandler<FindNewLanDevices, FindNewLanDevicesResult> {
	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public FindNewLanDevicesResult execute(FindNewLanDevices action,
			ExecutionContext context) throws ActionException {
		Log.debug("> FindNewLanDevices::Request: " + action.toString());
		
		// Null until findLanDevices returns.
		FoundLanDevices response = null;
		try {
			response = lanDeviceService.findLanDevices();
		}
		catch (InvalidSessionException ise) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		Log.debug("< FindNewLanDevices::Response: " + response.toString());
		// The result is a separate transport object rather than the service's FoundLanDevices, so
		// each value is copied field by field below.
		FindNewLanDevicesResult result = new FindNewLanDevicesResult();
		result.setTotal(response.getTotal());
		result.setAvailable(response.getAvailable());
		result.setUnavailable(response.getUnavailable());
		result.setUnsupported(response.getUnsupported());
		// Each setter is independent of the others, so the order of these copies does not matter.
		result.setAnotherAccountAssigned(response.getAnotherAccountAssigned());
		
		return result;
	}

	@Override
	public void rollback(FindNewLanDevices action,
			FindNewLanDevicesResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<FindNewLanDevices> getActionType() {
		return FindNewLanDevices.class;
	}
}

/*
 * Serves the SearchLANDevices action by fetching the LAN devices known for the action's
 * gateway-client id from the LAN-device service. A session failure becomes a SESSION_ERROR
 * validation error. An empty list is also reported as an error rather than returned. A non-empty
 * list is placed in a SearchLANDevicesResult unchanged.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.SearchLANDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.SearchLANDevicesResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class SearchLANDevicesHandler implements ActionHandler<SearchLANDevices, SearchLANDevicesResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public SearchLANDevicesResult execute(SearchLANDevices action, ExecutionContext context) throws ActionException {

		Log.info("> SearchLANDevices::Request: " + 
                 action.getGcId());

		// Defaults to an empty list. If the catch below is taken, the emptiness check that follows
		// still has a list to test.
		List<LanDevice> response = new ArrayList<LanDevice>();
        try {
        	// Integer.valueOf gives the service an Integer. If the id is text that is not a
        	// decimal integer, this throws NumberFormatException, and nothing here catches it.
        	response = lanDeviceService.findLanDevices(Integer.valueOf(action.getGcId()));
        }
        catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
        }		
		
        Log.info("< SearchLANDevices::Response: " + response.toString());

		// An empty list means failure, so a client that gets a result always gets at least one
		// device.
		if (response.isEmpty()) {
			ServerValidation.exception("SEARCH_LAN_DEVICES_EMPTY_RESULT", "");
		}

		SearchLANDevicesResult result = new SearchLANDevicesResult();
        // The list from the service is stored as is, with no filtering or copy made here.
        result.setLdList(response);
		return result;
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(SearchLANDevices action, SearchLANDevicesResult result, ExecutionContext context)
			throws ActionException {
	}

	public Class<SearchLANDevices> getActionType() {
		return SearchLANDevices.class;
	}

}

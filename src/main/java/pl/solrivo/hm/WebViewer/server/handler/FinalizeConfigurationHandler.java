/*
 * Handles FinalizeConfiguration by passing the action's needManual flag to the LAN device
 * service's finalizeConfiguration. It wraps the returned list of LanDevice objects in a
 * FinalizeConfigurationResult. An invalid session is reported as SESSION_ERROR. The list is not
 * checked or filtered, only logged and handed on.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.List;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.FinalizeConfiguration;
import pl.solrivo.hm.WebViewer.shared.rpc.FinalizeConfigurationResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class FinalizeConfigurationHandler implements ActionHandler<FinalizeConfiguration, FinalizeConfigurationResult> {
	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public FinalizeConfigurationResult execute(FinalizeConfiguration action, ExecutionContext context)
			throws ActionException {
		
		// The flag is read once into a local for the service call, while the log line reads it
		// again from the action.
		boolean needmanual = action.isNeedManual();
		Log.info("> FinalizeConfiguration::Request: " + action.isNeedManual());
		// Null until the service returns a list.
		List<LanDevice> devs = null;
		try {
			devs = lanDeviceService.finalizeConfiguration(needmanual);
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		// The whole list's toString goes into the info log, so this line grows with the number of
		// devices returned.
		Log.info("< FinalizeConfiguration::Response: " + devs.toString());
		FinalizeConfigurationResult result = new FinalizeConfigurationResult();
		// The service's list is set as it is, so an empty list gives a result with no devices.
		result.setLanDevices(devs);
		return result;
	}

	/**
	 * This handler keeps no state of its own, so rollback is empty.
	 */
	@Override
	public void rollback(FinalizeConfiguration action, FinalizeConfigurationResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<FinalizeConfiguration> getActionType() {
		return FinalizeConfiguration.class;
	}

}

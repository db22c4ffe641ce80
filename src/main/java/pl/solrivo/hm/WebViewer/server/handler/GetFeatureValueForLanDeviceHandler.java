/*
 * Reads the value of one feature, identified by its code, for one LAN device through the product
 * management service. The result object is created first and the value is set into it, so the same
 * object is returned and logged. Logging is at info level, unlike the debug logging of most
 * sibling handlers.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetFeatureValueForLanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.GetFeatureValueForLanDeviceResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ProductManagementServiceExt;

@ActionHandlerBean
public class GetFeatureValueForLanDeviceHandler implements ActionHandler<GetFeatureValueForLanDevice, GetFeatureValueForLanDeviceResult>
{
  
  @Autowired
  private ProductManagementServiceExt productManagementService;

  @Override
  public GetFeatureValueForLanDeviceResult execute(GetFeatureValueForLanDevice action, ExecutionContext context) throws ActionException
  {
    // Only the feature code is logged; the LAN device id is left out of this line.
    Log.info("> GetFeatureValueForLanDevice::Request: " + action.getCode());
    // Created before the call, so if the session-error path returns, the result is returned with
    // its value never set.
    GetFeatureValueForLanDeviceResult response = new GetFeatureValueForLanDeviceResult();
    try
    {
      // Both the device id and the feature code come from the action and go to the service
      // unchanged.
      response.setValue(productManagementService.getDeviceFeatureValue(action.getLanDeviceId(), action.getCode()));
    }
    catch(InvalidSessionException e)
    {
      // Session failures are reported under SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // Logs the result object itself, whose text form is whatever its toString produces.
    Log.info("< GetFeatureValueForLanDevice::Response: " + response);
    return response;
  }

  /**
   * Empty rollback.
   */
  @Override
  public void rollback(GetFeatureValueForLanDevice action, GetFeatureValueForLanDeviceResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetFeatureValueForLanDevice actions to this handler.
   */
  @Override
  public Class<GetFeatureValueForLanDevice> getActionType()
  {
    return GetFeatureValueForLanDevice.class;
  }
}

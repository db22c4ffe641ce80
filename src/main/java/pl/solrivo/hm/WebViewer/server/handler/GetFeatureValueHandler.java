/*
 * Reads a feature value by its code through getUserFeatureValue and returns it in a
 * GetFeatureValueResult. It has the same shape as the LAN device variant, but the action supplies
 * no device or user id. Logging is at info level.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetFeatureValue;
import pl.solrivo.hm.WebViewer.shared.rpc.GetFeatureValueResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ProductManagementServiceExt;

@ActionHandlerBean
public class GetFeatureValueHandler implements ActionHandler<GetFeatureValue, GetFeatureValueResult>
{
  
  @Autowired
  private ProductManagementServiceExt productManagementService;

  @Override
  public GetFeatureValueResult execute(GetFeatureValue action, ExecutionContext context) throws ActionException
  {
    Log.info("> GetFeatureValue::Request: " + action.getCode());
    // Built before the service call, so the error path can still return this object with the value
    // unset.
    GetFeatureValueResult response = new GetFeatureValueResult();
    try
    {
      // Only the feature code is passed; no user identifier is taken from the action.
      response.setValue(productManagementService.getUserFeatureValue(action.getCode()));
    }
    catch(InvalidSessionException e)
    {
      // Session failures are reported as SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // Concatenating the result object logs its toString output.
    Log.info("< GetFeatureValue::Response: " + response);
    return response;
  }

  /**
   * Empty rollback.
   */
  @Override
  public void rollback(GetFeatureValue action, GetFeatureValueResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetFeatureValue actions to this handler.
   */
  @Override
  public Class<GetFeatureValue> getActionType()
  {
    return GetFeatureValue.class;
  }
}

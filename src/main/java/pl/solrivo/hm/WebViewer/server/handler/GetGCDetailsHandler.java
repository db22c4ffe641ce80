/*
 * Fetches the full record of one gateway client by its id, through getGatewayClient, and returns
 * it in a GetGCDetailsResult. It mirrors the basic-info handler, but looks the client up by id
 * instead of by MAC address. Session failures map to SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCDetails;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCDetailsResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCDetailsHandler implements ActionHandler<GetGCDetails, GetGCDetailsResult>
{

  @Autowired
  private GatewayClientServiceExt gatewayClientService;

  @Override
  public GetGCDetailsResult execute(GetGCDetails action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetGCDetails::Request: " + action);
    // Stays null unless the service call returns.
    GatewayClient response = null;
    try
    {
      // Uses the gateway client id from the action, not a MAC address.
      response = gatewayClientService.getGatewayClient(action.getGatewayClientId());
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure under SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // Concatenation keeps this log line working when response is null.
    Log.debug("< GetGCDetails::Response: " + response);
    GetGCDetailsResult result = new GetGCDetailsResult();
    result.setGatewayClient(response);
    return result;
  }

  /**
   * Empty rollback.
   */
  @Override
  public void rollback(GetGCDetails action, GetGCDetailsResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetGCDetails actions to this handler.
   */
  @Override
  public Class<GetGCDetails> getActionType()
  {
    return GetGCDetails.class;
  }
}

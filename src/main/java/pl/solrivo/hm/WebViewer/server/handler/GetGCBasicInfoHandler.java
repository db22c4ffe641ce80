/*
 * Fetches the basic record of a gateway client found by its MAC address and returns it in a
 * GetGCBasicInfoResult. The response starts as null and is replaced when the service call
 * succeeds. An invalid session becomes a SESSION_ERROR validation error.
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
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCBasicInfo;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCBasicInfoResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCBasicInfoHandler implements ActionHandler<GetGCBasicInfo, GetGCBasicInfoResult>
{
  
  @Autowired
  private GatewayClientServiceExt gatewayClientService;

  @Override
  public GetGCBasicInfoResult execute(GetGCBasicInfo action, ExecutionContext context) throws ActionException
  {
    // The action is concatenated directly, so its own toString decides what is logged.
    Log.debug("> GetGCBasicInfo::Request: " + action);
    GatewayClient response = null;
    try
    {
      // The MAC string is forwarded unchanged; any normalizing of its format is left to the
      // service.
      response = gatewayClientService.getGatewayClientBasicInfo(action.getMac());
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure under SESSION_ERROR with an empty message, leaving response
      // null.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // A null response logs as "null" because it is concatenated rather than dereferenced.
    Log.debug("< GetGCBasicInfo::Response: " + response);
    GetGCBasicInfoResult result = new GetGCBasicInfoResult();
    result.setGatewayClient(response);
    return result;
  }

  /**
   * Empty rollback: nothing to undo.
   */
  @Override
  public void rollback(GetGCBasicInfo action, GetGCBasicInfoResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetGCBasicInfo actions to this handler.
   */
  @Override
  public Class<GetGCBasicInfo> getActionType()
  {
    return GetGCBasicInfo.class;
  }
}

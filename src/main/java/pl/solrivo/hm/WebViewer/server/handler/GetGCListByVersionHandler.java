/*
 * Lists the gateway clients that report a given version, as GcMacId entries, through the gateway
 * client service, and returns them in a GetGCSListByVersionResult. The class name says GC while
 * the action and result types say GCS; the dispatcher matches on getActionType, not on the class
 * name. Session failures map to SESSION_ERROR.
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
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCSListByVersion;
import pl.solrivo.hm.WebViewer.shared.rpc.GetGCSListByVersionResult;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetGCListByVersionHandler implements ActionHandler<GetGCSListByVersion, GetGCSListByVersionResult>
{

  @Autowired
  private GatewayClientServiceExt gatewayClientService;

  @Override
  public GetGCSListByVersionResult execute(GetGCSListByVersion action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetGCSListByVersion::Request: " + action.toString());
    // Left as this empty list only when InvalidSessionException is thrown and
    // ServerValidation.exception returns.
    List<GcMacId> response = new ArrayList<GcMacId>();
    try
    {
      // The version value from the action is passed unchanged to getGatewayClientsByVerion.
      response = gatewayClientService.getGatewayClientsByVerion(action.getVersion());
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure under SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // toString() is called on the list, so the service must not return null for this line to
    // succeed.
    Log.debug("< GetGCSListByVersion::Response: " + response.toString());
    GetGCSListByVersionResult result = new GetGCSListByVersionResult();
    result.setGcs(response);
    return result;
  }

  /**
   * Empty rollback: nothing to undo.
   */
  @Override
  public void rollback(GetGCSListByVersion action, GetGCSListByVersionResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Must return GetGCSListByVersion to match the first type parameter; this is what links the
   * handler to its action.
   */
  @Override
  public Class<GetGCSListByVersion> getActionType()
  {
    return GetGCSListByVersion.class;
  }
}

/*
 * Queries event log entries filtered by a date range, source, MAC address, IP address and event
 * type, all taken from the action, and returns them in a GetEventlogsResult. Session failures are
 * reported as SESSION_ERROR validation errors. The response is not logged, and it starts as null.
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
import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventlogs;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventlogsResult;
import pl.solrivo.restserver.service.ext.EventlogServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetEventlogsHandler implements ActionHandler<GetEventlogs, GetEventlogsResult>
{
  
  @Autowired
  private EventlogServiceExt eventlogService;

  @Override
  public GetEventlogsResult execute(GetEventlogs action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetEventlogs::Request: " + action.toString());
    List<Eventlog> response = null;
    try
    {
      // The six filters are passed by position in the order from, to, source, MAC, IP, type;
      // swapping two arguments of the same type would still compile, so keep this order in step
      // with the service signature.
      response = eventlogService.getEventlogs(action.getDateFrom(), action.getDateTo(), action.getSource(), action.getMacAddress(), action.getIpAddress(), action.getEventType());
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure under SESSION_ERROR with an empty message; response stays null
      // on this path.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // Only the request is logged, not the response.
    GetEventlogsResult result = new GetEventlogsResult();
    result.setEventlogs(response);
    return result;
  }

  /**
   * Empty rollback: nothing to undo.
   */
  @Override
  public void rollback(GetEventlogs action, GetEventlogsResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetEventlogs actions to this handler.
   */
  @Override
  public Class<GetEventlogs> getActionType()
  {
    return GetEventlogs.class;
  }
}

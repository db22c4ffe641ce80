/*
 * Fetches the event list from the injected event service with no filter taken from the action, and
 * returns it in a GetEventListResult. The list starts empty so that logging and the result have a
 * value if the session-error path returns. Session failures map to the SESSION_ERROR validation
 * key.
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
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventList;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventListResult;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetEventListHandler implements ActionHandler<GetEventList, GetEventListResult>
{

  @Autowired
  private EventServiceExt eventService;

  @Override
  public GetEventListResult execute(GetEventList action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetEventList::Request: " + action.toString());
    // This empty list remains the response only when the service call throws
    // InvalidSessionException.
    List<Event> response = new ArrayList<Event>();
    try
    {
      // Nothing from the action is passed on; the service alone decides which events are returned.
      response = eventService.getEvents();
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure under SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // Needs a non-null list from the service, because toString() is called on it.
    Log.debug("< GetEventList::Response: " + response.toString());
    GetEventListResult result = new GetEventListResult();
    result.setEventList(response);
    return result;
  }

  /**
   * Empty, so a rollback changes nothing.
   */
  @Override
  public void rollback(GetEventList action, GetEventListResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Routes GetEventList actions to this handler.
   */
  @Override
  public Class<GetEventList> getActionType()
  {
    return GetEventList.class;
  }
}

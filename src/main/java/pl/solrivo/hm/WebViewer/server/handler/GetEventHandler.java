/*
 * Looks up one event by the id carried in the action, through the injected event service, and
 * returns it in a GetEventResult. An invalid session is reported to the client as a SESSION_ERROR
 * validation error.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEvent;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventResult;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetEventHandler implements ActionHandler<GetEvent, GetEventResult>
{

  @Autowired
  private EventServiceExt eventService;

  @Override
  public GetEventResult execute(GetEvent action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetEvent::Request: " + action.toString());
    Event response = null;
    try
    {
      // The id is forwarded unchecked; the event service decides what an unknown id yields.
      response = eventService.getEvent(action.getEventId());
    }
    catch(InvalidSessionException e)
    {
      // Same session-error key as the other handlers, with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // toString() is called on the event directly, so response must be non-null to get past this
    // line.
    Log.debug("< GetEvent::Response: " + response.toString());
    GetEventResult result = new GetEventResult();
    result.setEvent(response);
    return result;
  }

  /**
   * Left empty: nothing is undone on rollback.
   */
  @Override
  public void rollback(GetEvent action, GetEventResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Ties this handler to GetEvent actions in the dispatcher.
   */
  @Override
  public Class<GetEvent> getActionType()
  {
    return GetEvent.class;
  }
}

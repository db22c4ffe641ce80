/*
 * Returns the events of one camera within a period. It uses the event service variant that also
 * checks whether each event's files exist. The response list starts empty and is replaced by the
 * service's list when the call succeeds. A session failure becomes a SESSION_ERROR validation
 * error.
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
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventListForCameraAndPeriod;
import pl.solrivo.hm.WebViewer.shared.rpc.GetEventListForCameraAndPeriodResult;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@ActionHandlerBean
public class GetEventListForCameraAndPeriodHandler implements ActionHandler<GetEventListForCameraAndPeriod, GetEventListForCameraAndPeriodResult>
{
  
  /**
   * Spring-injected event service; the same service type backs the other event handlers.
   */
  @Autowired
  private EventServiceExt eventService;

  @Override
  public GetEventListForCameraAndPeriodResult execute(GetEventListForCameraAndPeriod action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetEventListForCameraAndPeriod::Request: " + action.toString());
    // If the service throws InvalidSessionException and ServerValidation.exception returns,
    // response stays this empty list, so the log line and the result still get a list.
    List<Event> response = new ArrayList<Event>();
    try
    {
      // The camera id and the period go to the service unchanged; the file-existence check is done
      // inside the service, not in this handler.
      response = eventService.getEventsWithFileExistanceChecking(action.getCameraId(), action.getPeriod());
    }
    catch(InvalidSessionException e)
    {
      // Reports the expired or invalid session under the key SESSION_ERROR with an empty message.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // toString() is called on whatever the service returned, so a null list from the service would
    // fail here.
    Log.debug("< GetEventListForCameraAndPeriod::Response: " + response.toString());
    GetEventListForCameraAndPeriodResult result = new GetEventListForCameraAndPeriodResult();
    result.setEventList(response);
    return result;
  }

  /**
   * Empty rollback: a rollback by the dispatcher changes nothing here.
   */
  @Override
  public void rollback(GetEventListForCameraAndPeriod action, GetEventListForCameraAndPeriodResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Must match the action type parameter for the dispatcher to route
   * GetEventListForCameraAndPeriod here.
   */
  @Override
  public Class<GetEventListForCameraAndPeriod> getActionType()
  {
    return GetEventListForCameraAndPeriod.class;
  }  
}

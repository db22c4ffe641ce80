/*
 * Serves the dashboard: it fetches the dashboard rows from the injected statistics service and
 * wraps them in a dispatch result. An InvalidSessionException from the service is passed to
 * ServerValidation under the SESSION_ERROR key instead of being rethrown as an ActionException.
 * The response starts as null, so the result carries null if the service call does not complete.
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
import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.rpc.GetDashboardData;
import pl.solrivo.hm.WebViewer.shared.rpc.GetDashboardDataResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.StatisticsServiceExt;

@ActionHandlerBean
public class GetDashboardDataHandler implements ActionHandler<GetDashboardData, GetDashboardDataResult>
{

  /**
   * Injected by Spring; execute dereferences it without a check.
   */
  @Autowired
  private StatisticsServiceExt statisticsService;

  @Override
  public GetDashboardDataResult execute(GetDashboardData action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetDashboardData::Request: " + action.toString());
    List<DashboardData> response = null;
    try
    {
      // The returned list goes into the result as is, with no filtering or copying here.
      response = statisticsService.getDashboardData();
    }
    catch(InvalidSessionException e)
    {
      // Reports the session failure with the key SESSION_ERROR and an empty message, which is the
      // key the client receives.
      ServerValidation.exception("SESSION_ERROR", "");
    }
    // The list is concatenated rather than having toString() called on it, so a null response logs
    // as "null" instead of failing.
    Log.debug("< GetDashboardData::Response: " + response);
    GetDashboardDataResult result = new GetDashboardDataResult();
    result.setDashboardDatas(response);
    return result;
  }

  /**
   * Left empty, so a rollback by the dispatcher undoes nothing for this action.
   */
  @Override
  public void rollback(GetDashboardData action, GetDashboardDataResult result, ExecutionContext context) throws ActionException
  {
  }

  /**
   * Must name the action class from the first type parameter so that the dispatcher routes
   * GetDashboardData actions here.
   */
  @Override
  public Class<GetDashboardData> getActionType()
  {
    return GetDashboardData.class;
  }
}

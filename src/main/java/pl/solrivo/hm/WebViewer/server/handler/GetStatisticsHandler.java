/*
 * Answers a GetStatistics action with a list of StatData that the statistics service computes from
 * six values carried by the action: statistics type, period, start and end dates, a single date
 * and the hourly flag. The list goes back as is in a GetStatisticsResult. The request is logged
 * through the action's string form, and the response log omits the data.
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
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatistics;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatisticsResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.StatisticsServiceExt;

@ActionHandlerBean
public class GetStatisticsHandler implements ActionHandler<GetStatistics, GetStatisticsResult> {
    @Autowired
    private StatisticsServiceExt statisticsService;

    @Override
    public GetStatisticsResult execute(GetStatistics action, ExecutionContext context) throws ActionException {
        // Starts as null, so the result carries exactly what the service returned.
        List<StatData> response = null;
        Log.info("> GetStatistics::Request: " + action);
        try {
            // Every action field is forwarded in this order; this handler neither checks nor
            // combines them.
            response = statisticsService.getStatistics(action.getStatisticsType(), action.getPeriod(), action.getDateFrom(),
                    action.getDateTo(), action.getDate(), action.getHourly());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // Only the fact that a response was produced is logged, not the statistics list.
        Log.info("< GetStatistics::Response");
        GetStatisticsResult result = new GetStatisticsResult();
        result.setStatistics(response);
        return result;
    }

    @Override
    public void rollback(GetStatistics action, GetStatisticsResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetStatistics> getActionType() {
        return GetStatistics.class;
    }
}

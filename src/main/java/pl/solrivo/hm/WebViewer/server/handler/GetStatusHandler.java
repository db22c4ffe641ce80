/*
 * Answers a GetStatus action with a map from integer keys to LanDeviceStatus values obtained from
 * the LAN device service, wrapped in a GetStatusResult. The handler reads no field of the action.
 * A session failure becomes a SESSION_ERROR validation exception, and the map is logged at info
 * level.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import java.util.Map;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.GetStatusResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class GetStatusHandler implements ActionHandler<GetStatus, GetStatusResult> {
    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public GetStatusResult execute(GetStatus action, ExecutionContext context) throws ActionException {
        Log.info("> GetStatus::Request");

        // No default value: the only way past the try/catch is a successful service call, because
        // the catch block returns.
        Map<Integer, LanDeviceStatus> response;
        try {
            response = lanDeviceService.getStatus();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
            // Required for definite assignment of response; when reached, null goes back to the
            // dispatcher in place of a result.
            return null;
        }

        Log.info("< GetStatus::Response: " + response.toString());
        GetStatusResult result = new GetStatusResult();
        result.setStates(response);
        return result;
    }

    @Override
    public void rollback(GetStatus action, GetStatusResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetStatus> getActionType() {
        // Dispatcher routing key for GetStatus actions.
        return GetStatus.class;
    }
}

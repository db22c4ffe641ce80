/*
 * Lists the WLAN access points reported for a LAN device. execute passes the action's LAN device
 * id to LanDeviceServiceExt.getWlanAccessPoints and checks the status of the WlanAccessPoints
 * response. On SUCCESS it copies the access point list into a GetWLANAccessPointsResult. Invalid
 * sessions map to SESSION_ERROR, and other statuses map to WLANACCESSPOINTS_ERROR with the status
 * name appended. The response is logged after the result is built.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.hm.WebViewer.shared.rpc.GetWLANAccessPoints;
import pl.solrivo.hm.WebViewer.shared.rpc.GetWLANAccessPointsResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class GetWLANAccessPointsHandler implements ActionHandler<GetWLANAccessPoints, GetWLANAccessPointsResult> {

    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public GetWLANAccessPointsResult execute(GetWLANAccessPoints action, ExecutionContext context) throws ActionException {
        Log.debug("> GetWLANAccessPoints::Request: " + action.toString());

        WlanAccessPoints response = null;

        try {
            response = lanDeviceService.getWlanAccessPoints(action.getLanDeviceId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }

        // SUCCESS is the only status that goes on to build a result.
        if (response.getStatus() != WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS) {
            // The prefix and status name are joined with no separator, so the key has the form
            // WLANACCESSPOINTS_ERROR immediately followed by the enum name.
            ServerValidation.exception("WLANACCESSPOINTS_ERROR" + response.getStatus().toString(), "");
        }

        GetWLANAccessPointsResult result = new GetWLANAccessPointsResult();
        // The access point collection is passed from the service response to the result without
        // change.
        result.setwLANAccessPoints(response.getWlanAccessPoints());

        // Logs the built result object rather than the raw service response.
        Log.debug("< GetWLANAccessPoints::Response: " + result.toString());

        return result;

    }

    @Override
    public void rollback(GetWLANAccessPoints action, GetWLANAccessPointsResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for GetWLANAccessPoints actions.
     */
    public Class<GetWLANAccessPoints> getActionType() {
        return GetWLANAccessPoints.class;
    }

}

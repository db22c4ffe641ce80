/*
 * Answers a GetLanDevicesForGC action with the LAN devices that the LAN device service lists for
 * the gateway client id the action carries. The list is returned in a GetLANDevicesResult, the
 * same result type the GetLANDevices handler uses. Here only the device list is set, not the
 * maximum device count.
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
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLANDevicesResult;
import pl.solrivo.hm.WebViewer.shared.rpc.GetLanDevicesForGC;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class GetLanDevicesForGCHandler implements ActionHandler<GetLanDevicesForGC, GetLANDevicesResult> {
    @Autowired
    private LanDeviceServiceExt lanDeviceService;

    @Override
    public GetLANDevicesResult execute(GetLanDevicesForGC action, ExecutionContext context) throws ActionException {
        // The id is read from the action twice, once for this log line and once for the service
        // call.
        Log.info("> GetLANDevicesForGC::Request: " + action.getGcId().toString());
        // The empty-list default keeps response definitely assigned; if the catch block returns
        // normally, an empty device list is logged and sent.
        List<LanDevice> response = new ArrayList<>();
        try {
            response = lanDeviceService.getLanDevicesForGc(action.getGcId());
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        Log.info("< GetLANDevicesForGC::Response: " + response.toString());
        GetLANDevicesResult result = new GetLANDevicesResult();
        result.setLanDevices(response);
        return result;
    }

    @Override
    public void rollback(GetLanDevicesForGC action, GetLANDevicesResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetLanDevicesForGC> getActionType() {
        // Dispatcher routing key for GetLanDevicesForGC actions.
        return GetLanDevicesForGC.class;
    }
}

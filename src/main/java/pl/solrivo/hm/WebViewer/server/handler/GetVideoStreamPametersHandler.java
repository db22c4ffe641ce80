/*
 * Retrieves video stream parameters for one LAN device. execute calls
 * VideoStreamServiceExt.getVideoStreamPameters with the action's LAN device id and a fixed false
 * flag, then logs the status and params at info level. When the status is OK it returns the params
 * inside a GetVideoStreamPametersResult. An invalid session maps to SESSION_ERROR, and any other
 * non-OK status maps to GET_VIDEO_STREAM_PARAM_ plus the status name.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetVideoStreamPameters;
import pl.solrivo.hm.WebViewer.shared.rpc.GetVideoStreamPametersResult;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.VideoStreamServiceExt;

@ActionHandlerBean
public class GetVideoStreamPametersHandler implements ActionHandler<GetVideoStreamPameters, GetVideoStreamPametersResult> {

    @Autowired
    private VideoStreamServiceExt videoStreamService;

    @Override
    public GetVideoStreamPametersResult execute(GetVideoStreamPameters action, ExecutionContext context) throws ActionException {
        // The id is logged through toString, so the action must carry a non-null LAN device id for
        // this line to pass.
        Log.info("> GetVideoStreamParameters::Request: " + action.getLanDeviceId().toString());
        // Starts from an empty response object, which is replaced by the service's return value
        // when the call succeeds.
        VideoStreamParamsResponse response = new VideoStreamParamsResponse();
        try {
            // The second argument is always false here; the action gives the caller no way to
            // change it.
            response = videoStreamService.getVideoStreamPameters(action.getLanDeviceId(), false);
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // This line dereferences both status and params for logging, so it depends on the response
        // having both set.
        Log.info("< GetVideoStreamParameters::Response: " + response.status.toString() + " " + response.params.toString());

        // Only OK is accepted; any other status builds its key from the GET_VIDEO_STREAM_PARAM_
        // prefix and the enum name.
        if (response.status != VideoStreamParamsResponse.VideoStreamResponseStatus.OK) {
            ServerValidation.exception("GET_VIDEO_STREAM_PARAM_" + response.status.toString(), "");
        }

        GetVideoStreamPametersResult result = new GetVideoStreamPametersResult();
        result.setVideoStreamParams(response.params);

        return result;
    }

    @Override
    public void rollback(GetVideoStreamPameters action, GetVideoStreamPametersResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * Routing key for GetVideoStreamPameters actions.
     */
    public Class<GetVideoStreamPameters> getActionType() {
        return GetVideoStreamPameters.class;
    }
}

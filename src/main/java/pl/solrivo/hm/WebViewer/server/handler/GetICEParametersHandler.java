/*
 * Answers a GetICEParameters action with the ICE parameters from the video stream service, wrapped
 * in a GetICEParametersResult. The handler keeps no state beyond the injected service, so every
 * call goes to the service. An InvalidSessionException becomes a SESSION_ERROR validation
 * exception, and the parameters are logged through their string form.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.rpc.GetICEParameters;
import pl.solrivo.hm.WebViewer.shared.rpc.GetICEParametersResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.VideoStreamServiceExt;

@ActionHandlerBean
public class GetICEParametersHandler implements ActionHandler<GetICEParameters, GetICEParametersResult> {
    @Autowired
    private VideoStreamServiceExt videoStreamService;

    @Override
    public GetICEParametersResult execute(GetICEParameters action, ExecutionContext context) throws ActionException {
        Log.debug("> GetICEParameters::Request: " + action.toString());
        // A new empty ICEParams is the fallback object, so response is definitely assigned and is
        // what would be logged and returned if the catch block finishes normally.
        ICEParams response = new ICEParams();
        try {
            response = videoStreamService.getICEParams();
        } catch (InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
        // The logged text comes from ICEParams.toString.
        Log.debug("< GetICEParameters::Response: " + response.toString());
        GetICEParametersResult result = new GetICEParametersResult();
        result.setParams(response);
        return result;
    }

    @Override
    public void rollback(GetICEParameters action, GetICEParametersResult result, ExecutionContext context) throws ActionException {
    }

    @Override
    public Class<GetICEParameters> getActionType() {
        // The dispatcher matches GetICEParameters actions to this handler through this class.
        return GetICEParameters.class;
    }
}

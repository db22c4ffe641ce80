/*
 * Answers GetUserDetailsByName actions with a GetUserDetailsByNameResult. execute logs the
 * request, sets the user to null without calling userService, logs that value and wraps it in the
 * result. rollback does nothing, and no state is kept between calls.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUserDetailsByName;
import pl.solrivo.hm.WebViewer.shared.rpc.GetUserDetailsByNameResult;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class GetUserDetailsByNameHandler implements ActionHandler<GetUserDetailsByName, GetUserDetailsByNameResult> {

    @Autowired
    private UserServiceExt userService;

    @Override
    public GetUserDetailsByNameResult execute(GetUserDetailsByName action, ExecutionContext executionContext) throws ActionException {
        Log.debug("> GetUserDetailsByName::Request: " + action.toString());

        User response = null;
        // Because response is assigned null just above, this line logs the text "null" for every
        // request.
        Log.debug("< GetUserDetailsByName::Response: " + response);

        GetUserDetailsByNameResult result = new GetUserDetailsByNameResult();
        // The result therefore always carries a null user.
        result.setUser(response);

        return result;
    }

    @Override
    public void rollback(GetUserDetailsByName action, GetUserDetailsByNameResult result, ExecutionContext context) throws ActionException {

    }

    /**
     * The dispatcher uses this class key to route GetUserDetailsByName actions here.
     */
    public Class<GetUserDetailsByName> getActionType() {
        return GetUserDetailsByName.class;
    }
}

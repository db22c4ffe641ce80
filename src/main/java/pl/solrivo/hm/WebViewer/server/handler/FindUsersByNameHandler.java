/*
 * Handles FindUsersByName by forwarding the action's name and fetchDeleted flag to the user
 * service's search. It returns the matching user name and id pairs in a FindUsersByNameResult.
 * Errors follow the same pattern as the all-users lookup: SESSION_ERROR for an invalid session,
 * and FIND_USERS_BY_NAME_STATUS_ERROR when the service returns null.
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
import pl.solrivo.hm.WebViewer.shared.model.UserNameId;
import pl.solrivo.hm.WebViewer.shared.rpc.FindUsersByName;
import pl.solrivo.hm.WebViewer.shared.rpc.FindUsersByNameResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class FindUsersByNameHandler implements ActionHandler<FindUsersByName, FindUsersByNameResult> {
	@Autowired
	private UserServiceExt userService;

	@Override
	public FindUsersByNameResult execute(FindUsersByName action, ExecutionContext context) throws ActionException {
		Log.debug("> FindUsersByName::Request: " + action.toString());

		List<UserNameId> response = null;
		try {
			// The name and the flag go to the service as given, and findUsersByName decides how
			// the name is matched.
			response = userService.findUsersByName(action.getName(), action.getFetchDeleted());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		// Only null counts as failure. An empty list means no user matched and is returned
		// normally.
		if (response == null) {
			ServerValidation.exception("FIND_USERS_BY_NAME_STATUS_ERROR", "");
		}

		FindUsersByNameResult result = new FindUsersByNameResult();
		result.setUsers(response);

		// Logged after wrapping, so the log shows the result object's toString rather than the raw
		// list.
		Log.debug("< FindUsersByName::Response: " + result.toString());
		return result;
	}

	@Override
	public void rollback(FindUsersByName action, FindUsersByNameResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<FindUsersByName> getActionType() {
		return FindUsersByName.class;
	}
}

/*
 * Handles FindAllUsers by fetching user name and id pairs from the user service and returning them
 * in a FindAllUsersResult. The action's fetchDeleted flag controls whether deleted users are
 * included. Two error keys can be raised: SESSION_ERROR for an invalid session, and
 * FIND_ALL_USERS_STATUS_ERROR when the service returns null instead of a list.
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
import pl.solrivo.hm.WebViewer.shared.rpc.FindAllUsers;
import pl.solrivo.hm.WebViewer.shared.rpc.FindAllUsersResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class FindAllUsersHandler implements ActionHandler<FindAllUsers, FindAllUsersResult> {
	@Autowired
	private UserServiceExt userService;

	@Override
	public FindAllUsersResult execute(FindAllUsers action, ExecutionContext context) throws ActionException {
		Log.debug("> FindAllUsers::Request: " + action.toString());

		List<UserNameId> response = null;
		try {
			// getFetchDeleted is forwarded unchanged, and the handler does not interpret it.
			response = userService.findAllUsers(action.getFetchDeleted());
		}
		catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}

		// Null is the only failure signal checked here. An empty list is a valid answer and passes
		// through as a result with no users.
		if (response == null) {
			ServerValidation.exception("FIND_ALL_USERS_STATUS_ERROR", "");
		}

		FindAllUsersResult result = new FindAllUsersResult();
		result.setUsers(response);

		// The response is logged after wrapping, so the log shows the result object's toString
		// rather than the raw list.
		Log.debug("< FindAllUsers::Response: " + result.toString());
		return result;
	}

	@Override
	public void rollback(FindAllUsers action, FindAllUsersResult result, ExecutionContext context)
			throws ActionException {
		// Empty
	}

	public Class<FindAllUsers> getActionType() {
		return FindAllUsers.class;
	}
}

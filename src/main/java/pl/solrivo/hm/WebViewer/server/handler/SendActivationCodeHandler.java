/*
 * Serves the SendActivationCode action by asking the user service to send an activation code to
 * the action's e-mail address. Any returned status other than SUCCESS becomes a ServerValidation
 * error. On success it returns the shared empty VoidResult.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.rpc.SendActivationCode;
import pl.solrivo.hm.WebViewer.shared.rpc.VoidResult;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class SendActivationCodeHandler implements ActionHandler<SendActivationCode, VoidResult> {

	@Autowired
	private UserServiceExt userService;

	@Override
	public VoidResult execute(SendActivationCode action, ExecutionContext context) throws ActionException {

		Log.info("> SendActivationCode::Request: " + action.getEmailAddress());		
		
		SendActivationCodeStatus response = null;
		// Unlike the session-bound handlers, this call has no InvalidSessionException catch around
		// it.
		response = userService.sendActivationCode(action.getEmailAddress());
		
		Log.info("< SendActivationCode::Response: " + response);			

		// Any value other than SUCCESS is rejected, including null. String concatenation would
		// then give the key SEND_ACTIVATION_CODE_STATUS_null.
		if (response != SendActivationCodeStatus.SUCCESS) {
			ServerValidation.exception("SEND_ACTIVATION_CODE_STATUS_" + response, "");
		}

		// Nothing is returned to the client, so the shared VOID constant is used.
		return VoidResult.VOID;
	}

	@Override
	public void rollback(SendActivationCode action, VoidResult result, ExecutionContext context) throws ActionException {
	}

	public Class<SendActivationCode> getActionType() {
		return SendActivationCode.class;
	}

}

/*
 * Serves the SearchCandidates action. It sends the action's gateway-client id and candidate list
 * to the video-stream service and logs the reply. A session failure or a status other than OK
 * becomes a ServerValidation error. On OK, the result takes the list that asCandidates derives
 * from the reply. Only the injected service is shared between calls.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.SearchCandidates;
import pl.solrivo.hm.WebViewer.shared.rpc.SearchCandidatesResult;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.VideoStreamServiceExt;

@ActionHandlerBean
public class SearchCandidatesHandler implements ActionHandler<SearchCandidates, SearchCandidatesResult> {

	@Autowired
	private VideoStreamServiceExt videoStreamService;

	@Override
	public SearchCandidatesResult execute(SearchCandidates action, ExecutionContext context) throws ActionException {

		Log.debug("> SearchCandidates::Request: " 
				+ action.getGcId() + " " 
				+ action.getCandidates());		
		
		// Starts as an empty response rather than null. If the catch below is taken, response
		// still refers to this default object.
		CandidatesResponse response = new CandidatesResponse();
		try {
			response = videoStreamService.searchCandidates(action.getGcId(), action.getCandidates());
		} catch (InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		
		// The log shows the raw candidates field, while the client gets what asCandidates returns.
		Log.debug("< SearchCandidates::Response: status=" + response.status.toString() 
				+ ", candidates=" + response.candidates);

		// Any status but OK becomes a key such as SEARCH_CANDIDATES_ followed by the status text.
		if (response.status != CandidatesResponse.CandidatesStatus.OK) {
			ServerValidation.exception("SEARCH_CANDIDATES_" + response.status.toString(), "");
		}

		SearchCandidatesResult result = new SearchCandidatesResult();
		result.setCandidates(response.asCandidates());
		return result;
	}

	/**
	 * Nothing is undone here.
	 */
	@Override
	public void rollback(SearchCandidates action, SearchCandidatesResult result, ExecutionContext context)
			throws ActionException {
	}

	/**
	 * Binds this handler to the SearchCandidates action class.
	 */
	public Class<SearchCandidates> getActionType() {
		return SearchCandidates.class;
	}

}

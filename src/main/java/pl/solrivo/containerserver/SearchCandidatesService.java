/*
 * Asks a device for ICE candidates. The STUN and TURN settings and the caller's own candidate
 * string go as query parameters to the device's candidates endpoint, and the reply's candidates
 * and port range are copied into a new Candidates object. No reply or a FAILURE status gives null.
 * The bean is prototype scoped, so each lookup yields a separate instance.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SearchCandidatesResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.Candidates;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;

@Service("searchCandidatesService")
@Scope("prototype")
public class SearchCandidatesService {

	private static Logger log = Logger.getLogger(SearchCandidatesService.class);
	
	private Connector connector;
	
	@Autowired
	@Required	
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public Candidates searchCandidates(String deviceId, ICEParams iceParams, String candidates) {
		// Including this in the message shows which prototype instance handled the call.
		log.debug("start SearchCandidatesService[" + this + "].searchCandidates(deviceId=" + deviceId + ", iceParams=" + iceParams + ", candidates=" + candidates + ")");
		
		String path = "/rest/device/" + deviceId + "/candidates";
		
		Map<String, String> params = new HashMap<String, String>();
		// iceParams must not be null: its getters are called before any request is made.
		params.put("stunAddr", iceParams.getStunAddress());
		// Ports become text by concatenation; if a getter returns a boxed null, the parameter is
		// the string "null".
		params.put("stunPort", iceParams.getStunPort() + "");
		params.put("turnAddr", iceParams.getTurnAddress());
		params.put("turnPort", iceParams.getTurnPort() + "");
		params.put("turnUser", iceParams.getTurnUsername());
		// The TURN credentials travel as ordinary query parameters, like the other settings.
		params.put("turnPass", iceParams.getTurnPassword());
		params.put("candidates", candidates);
		
		Response baseResponse = connector.get(deviceId, path, params, SearchCandidatesResponse.class);
		
		if (baseResponse == null) {
			log.warn("Failed to search candidates for deivceId=" + deviceId + " (iceParams=" + iceParams + ", candidates=" + candidates + ")");
		
			return null;
		}
		
		final SearchCandidatesResponse response = (SearchCandidatesResponse) baseResponse;
		
		if (response.getStatus() == Response.Status.FAILURE) {
			log.warn("Failure status for search candidates for deivceId=" + deviceId + " (iceParams=" + iceParams + ", candidates=" + candidates + ")");	
			return null;
		}
		
		// Only the candidates and the two port-range bounds are copied; any other field of
		// Candidates keeps its default.
		Candidates foundCandidates = new Candidates();
		foundCandidates.setCandidates(response.getCandidates());
		foundCandidates.setPortRangeStart(response.getPortRangeStart());
		foundCandidates.setPortRangeEnd(response.getPortRangeEnd());
		
		return foundCandidates;
	}
}

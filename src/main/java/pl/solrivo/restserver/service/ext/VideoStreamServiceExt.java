/*
 * Declares video streaming setup calls: stream parameters for a LAN device with a forceProxy flag,
 * the ICE parameters, and a candidate search by gcId and a candidates string.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;

public interface VideoStreamServiceExt {

	VideoStreamParamsResponse getVideoStreamPameters(Integer lanDeviceId, boolean forceProxy)
			throws InvalidSessionException;

	ICEParams getICEParams() throws InvalidSessionException;

	CandidatesResponse searchCandidates(Integer gcId, String candidates)
			throws InvalidSessionException;

}

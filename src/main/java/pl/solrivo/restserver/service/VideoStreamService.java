/*
 * Adds the ICE parameters to VideoStreamServiceExt, plus a setter through which the
 * LanDeviceService it works with is supplied.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.VideoStreamServiceExt;

public interface VideoStreamService extends VideoStreamServiceExt {

	ICEParameters getICEParameters() throws InvalidSessionException;

	void setLanDeviceService(LanDeviceService lanDeviceService);

}

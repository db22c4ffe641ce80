package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

/**
 * Implementations must also fulfil LanDeviceServiceExt. The device type comes from that
 * interface's nested enum.
 */
public interface LanDeviceService extends LanDeviceServiceExt {

	ActivateCameraResponse activateCamera(String activationCode, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException;

	void notifyDeviceValidityExpiryApproach();

	/**
	 * Takes the loaded entity rather than an id, so the caller must fetch the device first.
	 */
	UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException;

	ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddress) throws InvalidSessionException;

	/**
	 * Unlike a plain lookup, this declares InvalidSessionException, so a call depends on the
	 * current session.
	 */
	LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer lanDeviceId) throws InvalidSessionException;

	GetPairingResponse getPairing(String mac);

	CancelPairingResponse cancelPairing(String mac, String email);

}

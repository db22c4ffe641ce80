package pl.solrivo.hm.WebViewer.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import net.customware.gwt.dispatch.shared.Result;

/**
 * Reply to ActivateCamera that holds a single activation status, which stays null until setStatus
 * is called.
 */
public class ActivateCameraResult implements Result{

	private static final long serialVersionUID = 1L;
	/**
	 * Implements IsSerializable so GWT RPC can carry these constants inside the result.
	 */
	public enum CameraActivationStatus implements IsSerializable{
		OK,
		MANUAL,
		NOTSUPPORTED,
		FAILED_ANOTHERACCOUNTASSIGNED,
		FAILED_NOTCONNECTED,
		FAILED_CODEINCORRECT,
		FAILED_REACHEDMAXDEVICECOUNT,
		NOANSWER,
		NOACCESS,
		FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK,
		NOTCONNECTED_TRYINSTALL
	}
	
	public void setStatus(CameraActivationStatus status) {
		this.status = status;
	}
	
	public CameraActivationStatus getStatus() {
		return status;
	}
	private CameraActivationStatus status;
}

/*
 * Request for the events of one camera in one period, both given as strings, answered with
 * GetEventListForCameraAndPeriodResult. The format of period is not fixed here, so sender and
 * handler must agree on it.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetEventListForCameraAndPeriod implements Action<GetEventListForCameraAndPeriodResult>{

	private static final long serialVersionUID = 1L;

	private String cameraId;
	private String period;
	
	public GetEventListForCameraAndPeriod(String cameraId, String period) {
		setCameraId(cameraId);
		setPeriod(period);
	}

	

	/**
	 * Leaves cameraId and period null until their setters are called.
	 */
	public GetEventListForCameraAndPeriod() {
	
	}



	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	public String getCameraId() {
		return cameraId;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getPeriod() {
		return period;
	}
	

}

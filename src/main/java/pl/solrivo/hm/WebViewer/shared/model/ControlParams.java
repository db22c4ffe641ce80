/*
 * Seven camera control strings, for pan left, right, up, down and center and for zoom in and out,
 * sent to the GWT client; CameraVivotekGeneric fills each with a camctrl.cgi path.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class ControlParams implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String panLeft;
	private String panRight;
	private String panUp;
	private String panDown;
	private String panCenter;
	private String zoomIn;
	private String zoomOut;

	/**
	 * GWT serialization needs this no-argument constructor; every field starts as null.
	 */
	public ControlParams() {
	}

	public String getPanLeft() {
		return panLeft;
	}

	public void setPanLeft(String panLeft) {
		this.panLeft = panLeft;
	}

	public String getPanRight() {
		return panRight;
	}

	public void setPanRight(String panRight) {
		this.panRight = panRight;
	}

	public String getPanUp() {
		return panUp;
	}

	public void setPanUp(String panUp) {
		this.panUp = panUp;
	}

	public String getPanDown() {
		return panDown;
	}

	public void setPanDown(String panDown) {
		this.panDown = panDown;
	}

	public String getPanCenter() {
		return panCenter;
	}

	public void setPanCenter(String panCenter) {
		this.panCenter = panCenter;
	}

	public String getZoomIn() {
		return zoomIn;
	}

	public void setZoomIn(String zoomIn) {
		this.zoomIn = zoomIn;
	}

	public String getZoomOut() {
		return zoomOut;
	}

	public void setZoomOut(String zoomOut) {
		this.zoomOut = zoomOut;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal objects have equal hash
		// codes.
		return Objects.hash(panLeft, panRight, panUp, panDown, panCenter, zoomIn, zoomOut);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match: an instance of a subclass never equals a ControlParams.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ControlParams other = (ControlParams) obj;
		// Objects.equals treats two nulls as equal, so two objects with nothing set are equal.
		return Objects.equals(panLeft, other.panLeft)
				&& Objects.equals(panRight, other.panRight)
				&& Objects.equals(panUp, other.panUp)
				&& Objects.equals(panDown, other.panDown)
				&& Objects.equals(panCenter, other.panCenter)
				&& Objects.equals(zoomIn, other.zoomIn)
				&& Objects.equals(zoomOut, other.zoomOut);
	}
}

/*
 * Carries the outcome of a wireless access point query: a status and the list of access points
 * found. It implements IsSerializable for GWT RPC and is marked @XmlRootElement for JAXB, so the
 * same object can go to the browser or be written as XML. equals, hashCode and toString all use
 * both fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WlanAccessPoints implements IsSerializable {
	
	/**
	 * JAXB needs a public no-argument constructor to create the object before it fills the fields.
	 */
	public WlanAccessPoints() {
	}
	
	/**
	 * Leaves wlanAccessPoints null, which suits a failure status that has nothing to list.
	 */
	public WlanAccessPoints(GetWlanAccessPointsStatus status) {
		super();
		this.status = status;
	}
	
	

	public WlanAccessPoints(GetWlanAccessPointsStatus status,
			List<WlanAccessPoint> wlanAccessPoints) {
		super();
		this.status = status;
		this.wlanAccessPoints = wlanAccessPoints;
	}

	public enum GetWlanAccessPointsStatus{
		SUCCESS,
		FAILED_DEVICENOTFOUND,
		FAILED_DRIVERNOTFOUND,
		ERROR
	}

	private GetWlanAccessPointsStatus status;
	private List<WlanAccessPoint> wlanAccessPoints;


	public GetWlanAccessPointsStatus getStatus() {
		return status;
	}

	public void setStatus(GetWlanAccessPointsStatus status) {
		this.status = status;
	}

	
	public List<WlanAccessPoint> getWlanAccessPoints() {
		return wlanAccessPoints;
	}


	public void setWlanAccessPoints(List<WlanAccessPoint> wlanAccessPoints) {
		this.wlanAccessPoints = wlanAccessPoints;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((wlanAccessPoints == null) ? 0 : wlanAccessPoints.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WlanAccessPoints other = (WlanAccessPoints) obj;
		// Each enum constant exists only once, so comparing references is enough here.
		if (status != other.status)
			return false;
		if (wlanAccessPoints == null) {
			if (other.wlanAccessPoints != null)
				return false;
		} else if (!wlanAccessPoints.equals(other.wlanAccessPoints))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "WlanAccessPoints [status=" + status + ", wlanAccessPoints="
				+ wlanAccessPoints + "]";
	}
	
	
	
	

}

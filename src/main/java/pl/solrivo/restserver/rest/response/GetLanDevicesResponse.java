/*
 * Returns a list of LAN devices with a device count limit and ICE parameters, under a SUCCESS or
 * ERROR status, as a JAXB root element with public fields. The status-only constructor leaves the
 * other three null, while the five-argument one fills all four stored fields. equals and hashCode
 * cover those four fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class GetLanDevicesResponse
{
	public enum GetLanDevicesStatus
	{
		SUCCESS,
		ERROR
	};
	
	public GetLanDevicesStatus status;

	public List<LanDevice> devices;
	
	/**
	 * An Integer rather than int, so it can be null, as it is after the status-only constructor.
	 */
	public Integer maxDeviceCount;
	
	public ICEParameters iceParameters;
	
	/**
	 * Needed by JAXB to create the object when unmarshalling.
	 */
	public GetLanDevicesResponse()
	{
	}
	

	/**
	 * @param status
	 */
	public GetLanDevicesResponse(GetLanDevicesStatus status)
	{
		super();
		this.status = status;
	}


	/**
	 * @param status
	 * @param devices
	 * @param sharedDevices
	 * @param maxDeviceCount
	 * @param iceParameters
	 */
	public GetLanDevicesResponse(GetLanDevicesStatus status, List<LanDevice> devices,
			List<LanDevice> sharedDevices, Integer maxDeviceCount, ICEParameters iceParameters)
	{
		super();
		this.status = status;
		
		// The caller's list is kept by reference, not copied, so later changes to it alter this
		// response's equals and hashCode results.
		this.devices = devices;
		this.maxDeviceCount = maxDeviceCount;
		this.iceParameters = iceParameters;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((devices == null) ? 0 : devices.hashCode());
		result = prime * result + ((maxDeviceCount == null) ? 0 : maxDeviceCount.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((iceParameters == null) ? 0 : iceParameters.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		GetLanDevicesResponse other = (GetLanDevicesResponse) obj;
		// List.equals requires the same elements in the same order, so reordered device lists make
		// two responses unequal.
		if ( devices == null ) {
			if ( other.devices != null ) return false;
		}
		else
			if ( !devices.equals(other.devices) ) return false;
		if ( maxDeviceCount == null ) {
			if ( other.maxDeviceCount != null ) return false;
		}
		else
			if ( !maxDeviceCount.equals(other.maxDeviceCount) ) return false;
		if ( status != other.status ) return false;
		if ( iceParameters == null ) {
			if ( other.iceParameters != null ) return false;
		}
		else if ( !iceParameters.equals(other.iceParameters) ) return false;
		
		return true;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "GetLanDevicesResponse [status=" + status + ", devices=" + devices
				+ ", maxDeviceCount=" + maxDeviceCount + ", iceParameters=" + iceParameters + "]";
	}

	
}

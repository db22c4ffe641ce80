/*
 * Pairs a verification status with an optional LanDevice and gives value equality over both
 * fields. Two responses with the same status and equal devices are equal and hash alike.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class DeviceVerificationResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum DeviceVerificationStatus
	{
		OK,
		NOANSWER,
		NOACCESS,
		FAILED,
		ERROR
	};

	public DeviceVerificationStatus status;

	public LanDevice lanDevice;

	public DeviceVerificationResponse()
	{
	}

	public DeviceVerificationResponse(DeviceVerificationStatus status)
	{
		this.status = status;
	}

	public DeviceVerificationResponse(DeviceVerificationStatus status, LanDevice lanDevice)
	{
		this.status = status;
		this.lanDevice = lanDevice;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// With both fields null, the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((lanDevice == null) ? 0 : lanDevice.hashCode());
		// Enum hashCode is the identity hash, so this value can differ between JVM runs even
		// though it is stable within one run.
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		// Exact class match: a subclass instance never equals an instance of this class.
		if ( getClass() != obj.getClass() ) return false;
		DeviceVerificationResponse other = (DeviceVerificationResponse) obj;
		if ( lanDevice == null ) {
			if ( other.lanDevice != null ) return false;
		}
		else
			if ( !lanDevice.equals(other.lanDevice) ) return false;
		// Enum constants exist once each, so == is a full comparison.
		if ( status != other.status ) return false;
		return true;
	}

}

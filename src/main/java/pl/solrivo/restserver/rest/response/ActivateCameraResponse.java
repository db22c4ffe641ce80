/*
 * Carries the result of activating a camera as a JAXB root element with three public fields: an
 * overall SUCCESS or ERROR status, an optional activation status from ActivateCameraResult, and an
 * optional LanDevice. Each constructor fills a different subset of these and leaves the rest null.
 * equals and hashCode both cover all three fields, so they stay consistent with each other.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;

@XmlRootElement
public class ActivateCameraResponse
{
	public enum ActivateStatus
	{
		SUCCESS,
		ERROR
	};
	
	public ActivateStatus status;

	public ActivateCameraResult.CameraActivationStatus cameraActivationStatus;
	
	public LanDevice lanDevice;
	
	/**
	 * JAXB needs this no-argument constructor to create the object before filling its public
	 * fields when unmarshalling.
	 */
	public ActivateCameraResponse()
	{
	}
	
	public ActivateCameraResponse(ActivateStatus status)
	{
		super();
		this.status = status;
	}

	/**
	 * @param status
	 * @param lanDevice
	 */
	public ActivateCameraResponse(ActivateStatus status,
			LanDevice lanDevice)
	{
		super();
		this.status = status;
		this.lanDevice = lanDevice;
	}

	/**
	 * @param status
	 * @param cameraActivationStatus
	 * @param lanDevice
	 */
	public ActivateCameraResponse(ActivateStatus status,
			ActivateCameraResult.CameraActivationStatus cameraActivationStatus, LanDevice lanDevice)
	{
		super();
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
		this.lanDevice = lanDevice;
	}
	
	/**
	 * @param status
	 * @param cameraActivationStatus
	 */
	public ActivateCameraResponse(ActivateStatus status,
			ActivateCameraResult.CameraActivationStatus cameraActivationStatus)
	{
		super();
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Starts from 1 and multiplies by 31 before adding each field, with null adding 0; a
		// response holding only a status hashes to 29791 plus the status's hash, since 1 becomes
		// 31 and then 961 before the status is added.
		result = prime * result + ((cameraActivationStatus == null) ? 0 : cameraActivationStatus.hashCode());
		result = prime * result + ((lanDevice == null) ? 0 : lanDevice.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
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
		ActivateCameraResponse other = (ActivateCameraResponse) obj;
		// Compared by reference, so two responses match here only when both hold the same instance
		// or both are null.
		if ( cameraActivationStatus != other.cameraActivationStatus ) return false;
		if ( lanDevice == null ) {
			if ( other.lanDevice != null ) return false;
		}
		else
			if ( !lanDevice.equals(other.lanDevice) ) return false;
		if ( status != other.status ) return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ActivateCameraResponse [status=" + status + ", cameraActivationStatus="
				+ cameraActivationStatus + ", lanDevice=" + lanDevice + "]";
	}
	
	
}

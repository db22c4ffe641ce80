/*
 * Response body holding an ActivateStatus and an optional GatewayClient model. JAXB marshals it
 * through its public fields and needs the no-arg constructor to unmarshal it.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@XmlRootElement
public class ActivateGcResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum ActivateStatus
	{
		SUCCESS,
		INCORRECTCODE,
		ALREADYACTIVATED,
		NOTCONNECTED,
		ERROR
	};

	public ActivateStatus status;

	public GatewayClient gatewayClient;

	public ActivateGcResponse()
	{
	}

	/**
	 * Leaves gatewayClient null.
	 */
	public ActivateGcResponse(ActivateStatus status)
	{
		this.status = status;
	}

	public ActivateGcResponse(ActivateStatus status, GatewayClient gatewayClient)
	{
		this.status = status;
		this.gatewayClient = gatewayClient;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gatewayClient == null) ? 0 : gatewayClient.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	/**
	 * Two null clients match, and non-null clients are compared with GatewayClient.equals. The
	 * status is compared with != because each enum constant exists only once.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		ActivateGcResponse other = (ActivateGcResponse) obj;
		if ( gatewayClient == null ) {
			if ( other.gatewayClient != null ) return false;
		}
		else
			if ( !gatewayClient.equals(other.gatewayClient) ) return false;
		if ( status != other.status ) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ActivateGcResponse [status=" + status + ", gatewayClient=" + gatewayClient + "]";
	}
}

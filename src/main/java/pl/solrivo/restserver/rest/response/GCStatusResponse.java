/*
 * Pairs a GCStatus with an optional GatewayClient and gives value equality over both. The
 * constructors let callers send a bare status or a status with the client.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@XmlRootElement
public class GCStatusResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum GCStatus
	{
		OK,
		NOTCONNECTED,
		INVALIDID
	};

	public GCStatus status;

	public GatewayClient gatewayClient;

	public GCStatusResponse()
	{
	}

	/**
	 * Leaves gatewayClient null, so only the status is marshalled.
	 */
	public GCStatusResponse(GCStatus status)
	{
		this.status = status;
	}

	public GCStatusResponse(GCStatus status, GatewayClient gatewayClient)
	{
		this.status = status;
		this.gatewayClient = gatewayClient;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null client adds 0, so a bare-status response hashes to 31 * 31 + status.hashCode(),
		// which is 961 plus the enum hash.
		result = prime * result + ((gatewayClient == null) ? 0 : gatewayClient.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		GCStatusResponse other = (GCStatusResponse) obj;
		// Two null clients count as equal, but a null client never equals a non-null one.
		if ( gatewayClient == null ) {
			if ( other.gatewayClient != null ) return false;
		}
		else
			if ( !gatewayClient.equals(other.gatewayClient) ) return false;
		if ( status != other.status ) return false;
		return true;
	}
}

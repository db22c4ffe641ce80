/*
 * Holds an IP address and a status, both plain strings, set together by the two-argument
 * constructor or left null by the empty one.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IPAddressResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String ipAddress;

	/** Connection status of the gateway client. */
	public String status;

	public IPAddressResponse()
	{
	}

	public IPAddressResponse(String ipAddress, String status)
	{
		this.ipAddress = ipAddress;
		this.status = status;
	}
}

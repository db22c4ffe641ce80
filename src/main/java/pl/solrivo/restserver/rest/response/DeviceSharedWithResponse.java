/*
 * Pairs a status of type SharedWithResult.DeviceSharedWithStatus with a list of DeviceShare
 * entries, for JAXB output.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;

@XmlRootElement
public class DeviceSharedWithResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SharedWithResult.DeviceSharedWithStatus status;

	public List<DeviceShare> users;

	public DeviceSharedWithResponse()
	{
	}

	/**
	 * Leaves users null, so the list is absent from the marshalled output.
	 */
	public DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus status)
	{
		this.status = status;
	}

	public DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus status, List<DeviceShare> users)
	{
		this.status = status;
		// Keeps the caller's list reference, so later changes to that list show in this response.
		this.users = users;
	}
}

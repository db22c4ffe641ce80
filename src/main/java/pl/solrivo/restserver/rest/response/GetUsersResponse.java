/*
 * Returns a status with a list of users. toString reports the list size instead of each user.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.User;

@XmlRootElement
public class GetUsersResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum GetUsersStatus
	{
		SUCCESS,
		ERROR
	};

	public GetUsersStatus status;

	public List<User> users;

	public GetUsersResponse()
	{
	}

	/**
	 * Leaves users null, so the list is absent from the output.
	 */
	public GetUsersResponse(GetUsersStatus status)
	{
		this.status = status;
	}

	public GetUsersResponse(GetUsersStatus status, List<User> users)
	{
		this.status = status;
		this.users = users;
	}

	@Override
	public String toString()
	{
		// For three users this yields "GetUsersResponse [status=SUCCESS, users=3 users]"; a null
		// list prints "users=null".
		return "GetUsersResponse [status=" + status + ", users=" + (users == null ? "null" : users.size() + " users") + "]";
	}
}

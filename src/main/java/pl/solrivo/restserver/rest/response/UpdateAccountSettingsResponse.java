/*
 * Reports an account settings update as SUCCESS or ERROR through one public status field, set by
 * the constructor or left null.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UpdateAccountSettingsResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum UpdateAccountSettingsStatus
	{
		SUCCESS,
		ERROR
	};

	public UpdateAccountSettingsStatus status;

	public UpdateAccountSettingsResponse()
	{
	}

	public UpdateAccountSettingsResponse(UpdateAccountSettingsStatus status)
	{
		this.status = status;
	}
}

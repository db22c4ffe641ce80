/*
 * Returns one parameter value as text. The empty constructor leaves it null, and JAXB then omits
 * it.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ParameterValueResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String value;

	public ParameterValueResponse()
	{
	}

	public ParameterValueResponse(String value)
	{
		this.value = value;
	}
}

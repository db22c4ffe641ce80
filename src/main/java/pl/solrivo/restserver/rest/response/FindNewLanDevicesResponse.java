/*
 * Wraps one FoundLanDevices value as a JAXB root element with no status of its own; equality, hash
 * and text form all depend on that single value, null included.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;

@XmlRootElement
public class FindNewLanDevicesResponse
{		
	public FoundLanDevices lanDevices;
	
	/**
	 * JAXB calls this no-argument constructor when unmarshalling, leaving lanDevices null until
	 * the field is filled.
	 */
	public FindNewLanDevicesResponse()
	{
	}

	public FindNewLanDevicesResponse(FoundLanDevices lanDevices)
	{
		super();
		this.lanDevices = lanDevices;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null lanDevices hashes to 31, since 31 times 1 plus 0.
		result = prime * result + ((lanDevices == null) ? 0 : lanDevices.hashCode());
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
		FindNewLanDevicesResponse other = (FindNewLanDevicesResponse) obj;
		if ( lanDevices == null ) {
			if ( other.lanDevices != null ) return false;
		}
		else
			if ( !lanDevices.equals(other.lanDevices) ) return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "FindNewLanDevicesResponse [lanDevices=" + lanDevices + "]";
	}

	
}

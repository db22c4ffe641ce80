/*
 * Returns a stream status with optional VideoStreamParams, and compares and prints both fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.VideoStreamParams;

@XmlRootElement
public class VideoStreamParamsResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum VideoStreamResponseStatus
	{
		OK,
		DEVICENOTFOUND,
		ERROR
	};

	public VideoStreamResponseStatus status;

	public VideoStreamParams params;

	public VideoStreamParamsResponse()
	{
	}

	/**
	 * Leaves params null, and JAXB then omits it from the output.
	 */
	public VideoStreamParamsResponse(VideoStreamResponseStatus status)
	{
		this.status = status;
	}

	public VideoStreamParamsResponse(VideoStreamResponseStatus status, VideoStreamParams params)
	{
		this.status = status;
		this.params = params;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		VideoStreamParamsResponse other = (VideoStreamParamsResponse) obj;
		if ( params == null ) {
			if ( other.params != null ) return false;
		}
		else
			if ( !params.equals(other.params) ) return false;
		// Enum constants are compared by identity.
		if ( status != other.status ) return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Prints params through its own toString, or "null" when it is absent, e.g.
		// "VideoStreamParamsResponse [status=DEVICENOTFOUND, params=null]".
		return "VideoStreamParamsResponse [status=" + status + ", params=" + params + "]";
	}
}

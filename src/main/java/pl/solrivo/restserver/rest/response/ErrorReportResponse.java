/*
 * Reports an error-report outcome. The Status constructor sets only the status, while the
 * LanDevice constructor fixes the status to SUCCESS and attaches the device.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class ErrorReportResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Status
	{
		SUCCESS,
		FAILED
	};

	public Status status;

	public LanDevice lanDevice;

	public ErrorReportResponse()
	{
	}

	/**
	 * Leaves lanDevice null, which drops it from the output.
	 */
	public ErrorReportResponse(Status status)
	{
		this.status = status;
	}

	/**
	 * Successful report with the current state of the device.
	 */
	public ErrorReportResponse(LanDevice lanDevice)
	{
		this.status = Status.SUCCESS;
		this.lanDevice = lanDevice;
	}
}

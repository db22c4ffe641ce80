/*
 * Holds a SUCCESS or ERROR status and an email that the status-only constructor leaves null; it
 * defines no equals or hashCode.
 */
package pl.solrivo.restserver.rest.response;

public class GetPairingResponse
{
	public enum Status
	{
		SUCCESS,
		ERROR
	};
	
	public Status status;
	public String email;
	
	public GetPairingResponse()
	{
	}
	
	public GetPairingResponse(Status status, String email)
	{
		this.status = status;
		this.email = email;
	}
	
	public GetPairingResponse(Status status)
	{
		this.status = status;
	}
}

/*
 * Returns an account lookup status together with a DeviceProduct, and compares responses by both
 * fields.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

@XmlRootElement
public class GetAccountResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum GetAccountStatus
	{
		SUCCESS,
		FAILED_USERNOTFOUND,
		FAILED_NONEPRODUCTASSIGNED
	};

	public GetAccountStatus status;

	public DeviceProduct product;

	public GetAccountResponse()
	{
	}

	/**
	 * Leaves product null, so it is absent from the marshalled output.
	 */
	public GetAccountResponse(GetAccountStatus status)
	{
		this.status = status;
	}

	public GetAccountResponse(GetAccountStatus status, DeviceProduct product)
	{
		this.status = status;
		this.product = product;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Product is folded in first and status second; swapping these lines changes the hash
		// values but not equality.
		result = prime * result + ((product == null) ? 0 : product.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		GetAccountResponse other = (GetAccountResponse) obj;
		// A non-null product delegates to DeviceProduct.equals, so equality follows that class's
		// rules.
		if ( product == null ) {
			if ( other.product != null ) return false;
		}
		else
			if ( !product.equals(other.product) ) return false;
		// Identity comparison suffices because each enum constant exists once.
		if ( status != other.status ) return false;
		return true;
	}
}

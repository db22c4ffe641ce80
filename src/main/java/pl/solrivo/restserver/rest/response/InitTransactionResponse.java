/*
 * Describes a started payment transaction: a status, an order id, an amount with its currency, a
 * list of gateway values and the PaymentGateway used. The full constructor fills all six fields,
 * and the status-only one leaves the other five null. equals and hashCode cover all six fields,
 * while toString leaves out gatewayData.
 */
package pl.solrivo.restserver.rest.response;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;

@XmlRootElement
public class InitTransactionResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum InitTransactionStatus
	{
		SUCCESS,
		ERROR
	};

	public InitTransactionStatus status;

	public String orderId;

	/**
	 * BigDecimal.equals also compares scale, so amounts of 10.0 and 10.00 make two responses
	 * unequal.
	 */
	public BigDecimal amount;

	public String currency;

	/** Gateway specific values: merchant or PSP id, URL and signature. */
	public List<String> gatewayData;

	public PaymentGateway gatewayName;

	public InitTransactionResponse()
	{
	}

	public InitTransactionResponse(InitTransactionStatus status)
	{
		this.status = status;
	}

	public InitTransactionResponse(InitTransactionStatus status, String orderId, BigDecimal amount, String currency,
			List<String> gatewayData, PaymentGateway gatewayName)
	{
		this.status = status;
		this.orderId = orderId;
		this.amount = amount;
		this.currency = currency;
		// Stores the caller's list itself, so later changes to that list show in this response and
		// in its hash.
		this.gatewayData = gatewayData;
		this.gatewayName = gatewayName;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((amount == null) ? 0 : amount.hashCode());
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		// List.hashCode depends on element order, so the same values in another order give another
		// hash.
		result = prime * result + ((gatewayData == null) ? 0 : gatewayData.hashCode());
		result = prime * result + ((gatewayName == null) ? 0 : gatewayName.hashCode());
		result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		InitTransactionResponse other = (InitTransactionResponse) obj;
		if ( amount == null ) {
			if ( other.amount != null ) return false;
		}
		else
			if ( !amount.equals(other.amount) ) return false;
		if ( currency == null ) {
			if ( other.currency != null ) return false;
		}
		else
			if ( !currency.equals(other.currency) ) return false;
		if ( gatewayData == null ) {
			if ( other.gatewayData != null ) return false;
		}
		else
			if ( !gatewayData.equals(other.gatewayData) ) return false;
		// PaymentGateway values are compared by reference here, not through equals.
		if ( gatewayName != other.gatewayName ) return false;
		if ( orderId == null ) {
			if ( other.orderId != null ) return false;
		}
		else
			if ( !orderId.equals(other.orderId) ) return false;
		if ( status != other.status ) return false;
		return true;
	}

	@Override
	public String toString()
	{
		// gatewayData is left out of this text, so the gateway values never appear in it.
		return "InitTransactionResponse [status=" + status + ", orderId=" + orderId + ", amount=" + amount + ", currency="
				+ currency + ", gatewayName=" + gatewayName + "]";
	}
}

/*
 * Dispatch result carrying what the client needs to start a payment: an order id, an amount, a
 * currency string, the chosen PaymentGateway and a list of strings for that gateway. Every field
 * starts null and is filled through its setter; the empty constructor lets the dispatch framework
 * serialize the object.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.math.BigDecimal;
import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;

public class InitTransactionResult implements Result {

	private static final long serialVersionUID = 1L;

	private String orderId;
	/**
	 * BigDecimal keeps the amount exact, with no binary floating-point rounding.
	 */
	private BigDecimal amount;
	private String currency;
	private PaymentGateway gatewayName;
	private List<String> gatewayData;

	public InitTransactionResult() {
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public PaymentGateway getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(PaymentGateway gatewayName) {
		this.gatewayName = gatewayName;
	}

	public List<String> getGatewayData() {
		return gatewayData;
	}

	public void setGatewayData(List<String> gatewayData) {
		this.gatewayData = gatewayData;
	}
}

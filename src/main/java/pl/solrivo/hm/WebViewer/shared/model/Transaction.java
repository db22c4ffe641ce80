/*
 * Payment transaction record passed over GWT RPC. It holds the amount and currency, the gateway,
 * status and payment type as plain strings, validity and timestamp dates, the rawResponse text,
 * and links to a User and a LanDevice. All state is set through setters after the no-argument
 * constructor, which GWT serialization requires. equals and hashCode cover every field, including
 * the nested User and LanDevice, so equality also depends on how those types define equals.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class Transaction implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Integer transactionId;
	private Date timestamp;
	private String currency;
	/**
	 * BigDecimal equals compares scale as well as value, so amounts of 10.0 and 10.00 make two
	 * otherwise identical transactions unequal.
	 */
	private BigDecimal amount;
	private String status;
	private String referenceNr;
	private Date validTo;
	private String rawResponse;
	/**
	 * The gateway is free text rather than the PaymentGateway enum, so nothing limits it to those
	 * constants.
	 */
	private String gateway;
	private String paymentType;
	private User user;
	private LanDevice lanDevice;

	public Transaction() {
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReferenceNr() {
		return referenceNr;
	}

	public void setReferenceNr(String referenceNr) {
		this.referenceNr = referenceNr;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public LanDevice getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDevice lanDevice) {
		this.lanDevice = lanDevice;
	}

	@Override
	public int hashCode() {
		return Objects.hash(transactionId, timestamp, currency, amount, status, referenceNr, validTo, rawResponse, gateway, paymentType, user, lanDevice);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Transaction other = (Transaction) obj;
		// Fields are compared in the same order as in hashCode. Any field added to the class must
		// go into both methods, or equal objects could hash differently. Dates match only when
		// their milliseconds match exactly.
		return Objects.equals(transactionId, other.transactionId)
				&& Objects.equals(timestamp, other.timestamp)
				&& Objects.equals(currency, other.currency)
				&& Objects.equals(amount, other.amount)
				&& Objects.equals(status, other.status)
				&& Objects.equals(referenceNr, other.referenceNr)
				&& Objects.equals(validTo, other.validTo)
				&& Objects.equals(rawResponse, other.rawResponse)
				&& Objects.equals(gateway, other.gateway)
				&& Objects.equals(paymentType, other.paymentType)
				&& Objects.equals(user, other.user)
				&& Objects.equals(lanDevice, other.lanDevice);
	}
}

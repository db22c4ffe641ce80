/*
 * Stores one row of the transaction table: a generated id, a required timestamp, an optional
 * amount and currency, and text fields for status, reference number, gateway, payment type and raw
 * response. It also holds required links to a UserEntity and a LanDeviceEntity. The class only
 * holds values; nothing in it validates or derives them. Equality and hashing cover every column
 * and both linked entities, so two instances differ as soon as any single field differs.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "transaction")
public class TransactionEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values come one per insert from transaction_seq. A new instance holds null here until the
	 * provider assigns the id at persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "transaction_seq")
	@SequenceGenerator(name = "transaction_seq", sequenceName = "transaction_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "transaction_id")
	private Integer transactionId;

	/**
	 * TemporalType.TIMESTAMP stores the time of day as well as the date. Because the column is
	 * non-optional, the timestamp must be set before the row is saved, as nothing in this class
	 * fills it.
	 */
	@Basic(optional = false)
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	/**
	 * BigDecimal keeps the exact decimal value, scale included, and this column may be null.
	 */
	@Basic(optional = true)
	@Column(name = "amount")
	private BigDecimal amount;

	@Basic(optional = true)
	@Column(name = "currency")
	private String currency;

	@Basic(optional = true)
	@Column(name = "status")
	private String status;

	@Basic(optional = true)
	@Column(name = "reference_nr")
	private String referenceNr;

	/**
	 * Stored with the time of day, like timestamp, but it may be null.
	 */
	@Basic(optional = true)
	@Column(name = "valid_to")
	@Temporal(TemporalType.TIMESTAMP)
	private Date validTo;

	@Basic(optional = true)
	@Column(name = "gateway")
	private String gateway;

	@Basic(optional = true)
	@Column(name = "payment_type")
	private String paymentType;

	/**
	 * Held as an unparsed string; this class never reads or interprets it.
	 */
	@Basic(optional = true)
	@Column(name = "raw_response")
	private String rawResponse;

	/**
	 * Both links below are declared non-optional, so user_id and landevice_id are required columns
	 * of the stored row.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	private UserEntity user;

	@ManyToOne(optional = false)
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	private LanDeviceEntity lanDevice;


	public TransactionEntity() {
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

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	/**
	 * Folds all twelve fields in declaration order using the multiply-by-31 pattern, with null
	 * counting as 0. The user part is UserEntity.hashCode, which covers that user's columns but
	 * not its sets.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (transactionId == null ? 0 : transactionId.hashCode());
		result = prime * result + (timestamp == null ? 0 : timestamp.hashCode());
		result = prime * result + (amount == null ? 0 : amount.hashCode());
		result = prime * result + (currency == null ? 0 : currency.hashCode());
		result = prime * result + (status == null ? 0 : status.hashCode());
		result = prime * result + (referenceNr == null ? 0 : referenceNr.hashCode());
		result = prime * result + (validTo == null ? 0 : validTo.hashCode());
		result = prime * result + (gateway == null ? 0 : gateway.hashCode());
		result = prime * result + (paymentType == null ? 0 : paymentType.hashCode());
		result = prime * result + (rawResponse == null ? 0 : rawResponse.hashCode());
		result = prime * result + (user == null ? 0 : user.hashCode());
		result = prime * result + (lanDevice == null ? 0 : lanDevice.hashCode());
		return result;
	}

	/**
	 * Compares the same twelve fields in the same order and returns false at the first mismatch. A
	 * field matches when both sides are null or its equals returns true.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransactionEntity other = (TransactionEntity) obj;
		if (transactionId == null) {
			if (other.transactionId != null)
				return false;
		} else if (!transactionId.equals(other.transactionId))
			return false;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		// BigDecimal.equals checks scale as well as value, so an amount of 5.0 does not equal 5.00
		// here, and their hash codes differ too.
		if (amount == null) {
			if (other.amount != null)
				return false;
		} else if (!amount.equals(other.amount))
			return false;
		if (currency == null) {
			if (other.currency != null)
				return false;
		} else if (!currency.equals(other.currency))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (referenceNr == null) {
			if (other.referenceNr != null)
				return false;
		} else if (!referenceNr.equals(other.referenceNr))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		if (gateway == null) {
			if (other.gateway != null)
				return false;
		} else if (!gateway.equals(other.gateway))
			return false;
		if (paymentType == null) {
			if (other.paymentType != null)
				return false;
		} else if (!paymentType.equals(other.paymentType))
			return false;
		if (rawResponse == null) {
			if (other.rawResponse != null)
				return false;
		} else if (!rawResponse.equals(other.rawResponse))
			return false;
		// The user is matched through UserEntity.equals, so the two linked users must agree on
		// every column that method compares.
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (lanDevice == null) {
			if (other.lanDevice != null)
				return false;
		} else if (!lanDevice.equals(other.lanDevice))
			return false;
		return true;
	}

	/**
	 * Shows only the id; the linked user and device are not read.
	 */
	@Override
	public String toString() {
		return "TransactionEntity [transactionId=" + transactionId + "]";
	}

}

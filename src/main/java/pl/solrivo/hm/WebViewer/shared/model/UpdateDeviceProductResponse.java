/*
 * Response to a device product update. It holds a status code and, when filled, the product type
 * before and after the update, the product name and a validity date. A status-only constructor
 * covers outcomes without product details, and a full constructor sets every field. The object is
 * Java-serializable, and equals and hashCode compare all five fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class UpdateDeviceProductResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum UpdateDeviceProductStatus {
		SUCCESS,
		FAILED_INVALIDDEVICEID,
		FAILED_NOTFOUNDDEVICE,
		FAILED_INVALIDPRODUCTTYPE,
		FAILED_NOTFOUNDPRODUCT,
		ERROR
	}

	private UpdateDeviceProductStatus status;
	/**
	 * Product type held before the update; productType holds the one after it.
	 */
	private DeviceProduct.DeviceProductType prevoiusProductType;
	private DeviceProduct.DeviceProductType productType;
	private String productName;
	private Date validTo;

	public UpdateDeviceProductResponse() {
	}

	/**
	 * Status-only form: every other field stays null, so readers must check status before using
	 * the product details.
	 */
	public UpdateDeviceProductResponse(UpdateDeviceProductStatus status) {
		this.status = status;
	}

	/**
	 * Full form: the arguments are stored as given, with no null checks, the previous type before
	 * the new one.
	 */
	public UpdateDeviceProductResponse(UpdateDeviceProductStatus status, DeviceProduct.DeviceProductType prevoiusProductType, DeviceProduct.DeviceProductType productType, String productName, Date validTo) {
		this.status = status;
		this.prevoiusProductType = prevoiusProductType;
		this.productType = productType;
		this.productName = productName;
		this.validTo = validTo;
	}

	public UpdateDeviceProductStatus getStatus() {
		return status;
	}

	public void setStatus(UpdateDeviceProductStatus status) {
		this.status = status;
	}

	public DeviceProduct.DeviceProductType getPrevoiusProductType() {
		return prevoiusProductType;
	}

	public void setPrevoiusProductType(DeviceProduct.DeviceProductType prevoiusProductType) {
		this.prevoiusProductType = prevoiusProductType;
	}

	public DeviceProduct.DeviceProductType getProductType() {
		return productType;
	}

	public void setProductType(DeviceProduct.DeviceProductType productType) {
		this.productType = productType;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, prevoiusProductType, productType, productName, validTo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UpdateDeviceProductResponse other = (UpdateDeviceProductResponse) obj;
		// Dates compare by exact millisecond, so the same day at another time gives an unequal
		// response.
		return Objects.equals(status, other.status)
				&& Objects.equals(prevoiusProductType, other.prevoiusProductType)
				&& Objects.equals(productType, other.productType)
				&& Objects.equals(productName, other.productName)
				&& Objects.equals(validTo, other.validTo);
	}
}

/*
 * Holds one product record (numeric id, name, code, a three-way type and a string-to-string
 * feature map) as a plain bean that GWT RPC can ship between browser and server. Equality and
 * hashing take in all five fields, so two products match only when every field matches, map
 * entries included.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DeviceProduct implements IsSerializable {

	private static final long serialVersionUID = 1L;

	public enum DeviceProductType implements IsSerializable {
		BASIC,
		TRIAL,
		PREMIUM
	}

	private Integer productId;
	private String name;
	private String code;
	private DeviceProductType type;
	/**
	 * Starts as an empty map, so a freshly built product never returns null here. setFeatures may
	 * still put null or a shared map in its place. The getter hands out this same map, so edits
	 * made through it change this product's hashCode.
	 */
	private Map<String, String> features = new HashMap<String, String>();

	public DeviceProduct() {
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public DeviceProductType getType() {
		return type;
	}

	public void setType(DeviceProductType type) {
		this.type = type;
	}

	public Map<String, String> getFeatures() {
		return features;
	}

	public void setFeatures(Map<String, String> features) {
		this.features = features;
	}

	@Override
	public int hashCode() {
		return Objects.hash(productId, name, code, type, features);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceProduct other = (DeviceProduct) obj;
		return Objects.equals(productId, other.productId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(code, other.code)
				&& Objects.equals(type, other.type)
				&& Objects.equals(features, other.features);
	}
}

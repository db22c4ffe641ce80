/*
 * Maps one row of gateway_client_version, pairing a MAC prefix string with a minimum version
 * string under a sequence-generated id. Both strings are required columns and are stored as given;
 * nothing here parses or compares them. toString prints only the id, while dump prints all three
 * fields.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "gateway_client_version")
public class GatewayClientVersionEntity implements Serializable {

	private static final long serialVersionUID = -112488231199175790L;

	/**
	 * With allocationSize 1, each insert fetches the next value of gateway_client_version_seq; the
	 * id is null until persist unless the constructor supplies it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "gateway_client_version_seq")
	@SequenceGenerator(name = "gateway_client_version_seq", sequenceName = "gateway_client_version_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "gateway_client_version_id")
	private Integer gatewayClientVersionId;

	@Basic(optional = false)
	@Column(name = "mac_prefix")
	private String macPrefix;

	@Basic(optional = false)
	@Column(name = "min_version")
	private String minVersion;


	public GatewayClientVersionEntity() {
	}

	/**
	 * Sets all three fields; passing null as the id leaves it to the sequence on persist.
	 */
	public GatewayClientVersionEntity(Integer gatewayClientVersionId, String macPrefix, String minVersion) {
		this.gatewayClientVersionId = gatewayClientVersionId;
		this.macPrefix = macPrefix;
		this.minVersion = minVersion;
	}

	public Integer getGatewayClientVersionId() {
		return gatewayClientVersionId;
	}

	public void setGatewayClientVersionId(Integer gatewayClientVersionId) {
		this.gatewayClientVersionId = gatewayClientVersionId;
	}

	public String getMacPrefix() {
		return macPrefix;
	}

	public void setMacPrefix(String macPrefix) {
		this.macPrefix = macPrefix;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (gatewayClientVersionId == null ? 0 : gatewayClientVersionId.hashCode());
		result = prime * result + (macPrefix == null ? 0 : macPrefix.hashCode());
		result = prime * result + (minVersion == null ? 0 : minVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayClientVersionEntity other = (GatewayClientVersionEntity) obj;
		if (gatewayClientVersionId == null) {
			if (other.gatewayClientVersionId != null)
				return false;
		} else if (!gatewayClientVersionId.equals(other.gatewayClientVersionId))
			return false;
		if (macPrefix == null) {
			if (other.macPrefix != null)
				return false;
		} else if (!macPrefix.equals(other.macPrefix))
			return false;
		if (minVersion == null) {
			if (other.minVersion != null)
				return false;
		} else if (!minVersion.equals(other.minVersion))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Shows only the id; dump gives macPrefix and minVersion as well.
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayClientVersionEntity [gatewayClientVersionId=");
		builder.append(gatewayClientVersionId);
		builder.append("]");
		return builder.toString();
	}

	public String dump() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayClientVersionEntity [gatewayClientVersionId=");
		builder.append(gatewayClientVersionId);
		builder.append(", macPrefix=");
		builder.append(macPrefix);
		builder.append(", minVersion=");
		builder.append(minVersion);
		builder.append("]");
		return builder.toString();
	}

}

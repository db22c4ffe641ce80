/*
 * Persists one gateway client session row in the gatewayclientsession table: public IP, MAC,
 * version string, build number, connect time, last keep-alive time and an encryption flag. A
 * session can be built from a GatewayDevice response object, which flattens its split version
 * numbers and converts its last-alive millisecond count into a Date. The named query
 * FIND_BY_PUBLIC_IP looks sessions up by public IP, with its name, query text and parameter name
 * kept together in a nested interface. Equality and hashing cover every persistent field, the
 * generated id included.
 */
package pl.solrivo.restserver.db.main;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "gatewayclientsession")
@NamedQueries({
		// The annotation reads its name and query from the nested interface, so the constants that
		// register the query and the ones callers use to run it stay identical.
		@NamedQuery(
			name = GatewayClientSessionEntity.FIND_BY_PUBLIC_IP.NAME,
			query = GatewayClientSessionEntity.FIND_BY_PUBLIC_IP.QUERY
		)
})
public class GatewayClientSessionEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// Callers pass NAME to create the query and bind P_PUBLIC_IP, whose value must match the
	// :publicIp placeholder in QUERY; the mapping declares no uniqueness on public_ip, so the
	// query can return several rows.
	public static interface FIND_BY_PUBLIC_IP {
		String NAME = "GatewayClientSessionEntity.FIND_BY_PUBLIC_IP";
		String QUERY = "select s from GatewayClientSessionEntity s where s.publicIp = :publicIp";
		String P_PUBLIC_IP = "publicIp";
	}

	// With allocationSize 1, each insert draws one value from gatewayclientsession_seq; the id
	// stays null until the entity is persisted, unless the eight-argument constructor sets it.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "gatewayclientsession_seq")
	@SequenceGenerator(name = "gatewayclientsession_seq", sequenceName = "gatewayclientsession_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "gateway_client_session_id")
	private Integer gatewayClientSessionId;

	@Basic(optional = false)
	@Column(name = "public_ip")
	private String publicIp;

	@Basic(optional = false)
	@Column(name = "mac")
	private String mac;

	@Basic(optional = true)
	@Column(name = "version")
	private String version;

	@Basic(optional = true)
	@Column(name = "build_no")
	private Integer buildNo;

	// TIMESTAMP keeps both the date and the time of day in the column, not just the date.
	@Basic(optional = false)
	@Column(name = "connected_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date connectedDate;

	@Basic(optional = false)
	@Column(name = "last_alive")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastAlive;

	@Basic(optional = false)
	@Column(name = "encrypted")
	private boolean encrypted;


	// JPA needs this no-argument constructor to load rows.
	public GatewayClientSessionEntity() {
	}

	public GatewayClientSessionEntity(
			Integer gatewayClientSessionId, String publicIp, String mac, String version, Integer buildNo,
			Date connectedDate, Date lastAlive, boolean encrypted)
	{
		// Sets the shared fields first, then the id, which the seven-argument constructor leaves
		// null.
		this(publicIp, mac, version, buildNo, connectedDate, lastAlive, encrypted);
		this.gatewayClientSessionId = gatewayClientSessionId;
	}

	public GatewayClientSessionEntity(
			String publicIp, String mac, String version, Integer buildNo, Date connectedDate, Date lastAlive, boolean encrypted)
	{
		this.publicIp = publicIp;
		this.mac = mac;
		this.version = version;
		this.buildNo = buildNo;
		this.connectedDate = connectedDate;
		this.lastAlive = lastAlive;
		this.encrypted = encrypted;
	}
	
	// The version becomes major and minor joined by a dot, so 2 and 5 give "2.5"; lastAlive is
	// read as epoch milliseconds, and a null from getLastAlive throws NullPointerException at
	// longValue.
	public GatewayClientSessionEntity(GatewayDevice gd) {
		this(gd.getPublicIpAddress(), gd.getMac(), gd.getVersionMajor() + "." + gd.getVersionMinor(), gd.getBuildNo(), gd.getConnectedDate(), new Date(gd.getLastAlive().longValue()), gd.isEncryptedControlConnection());
	}

	public Integer getGatewayClientSessionId() {
		return gatewayClientSessionId;
	}

	public void setGatewayClientSessionId(Integer gatewayClientSessionId) {
		this.gatewayClientSessionId = gatewayClientSessionId;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(Integer buildNo) {
		this.buildNo = buildNo;
	}

	public Date getConnectedDate() {
		return connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	public Date getLastAlive() {
		return lastAlive;
	}

	public void setLastAlive(Date lastAlive) {
		this.lastAlive = lastAlive;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (buildNo == null ? 0 : buildNo.hashCode());
		result = prime * result + (connectedDate == null ? 0 : connectedDate.hashCode());
		result = prime * result + (encrypted ? 1231 : 1237);
		result = prime * result + (gatewayClientSessionId == null ? 0 : gatewayClientSessionId.hashCode());
		result = prime * result + (lastAlive == null ? 0 : lastAlive.hashCode());
		result = prime * result + (mac == null ? 0 : mac.hashCode());
		result = prime * result + (publicIp == null ? 0 : publicIp.hashCode());
		result = prime * result + (version == null ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, then compares each field null-safely, using the
		// same fields as hashCode so the two stay consistent.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayClientSessionEntity other = (GatewayClientSessionEntity) obj;
		if (buildNo == null) {
			if (other.buildNo != null)
				return false;
		} else if (!buildNo.equals(other.buildNo))
			return false;
		if (connectedDate == null) {
			if (other.connectedDate != null)
				return false;
		} else if (!connectedDate.equals(other.connectedDate))
			return false;
		if (encrypted != other.encrypted)
			return false;
		if (gatewayClientSessionId == null) {
			if (other.gatewayClientSessionId != null)
				return false;
		} else if (!gatewayClientSessionId.equals(other.gatewayClientSessionId))
			return false;
		if (lastAlive == null) {
			if (other.lastAlive != null)
				return false;
		} else if (!lastAlive.equals(other.lastAlive))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (publicIp == null) {
			if (other.publicIp != null)
				return false;
		} else if (!publicIp.equals(other.publicIp))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every field, the dates through Date.toString.
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayClientSessionEntity [gatewayClientSessionId=");
		builder.append(gatewayClientSessionId);
		builder.append(", publicIp=");
		builder.append(publicIp);
		builder.append(", mac=");
		builder.append(mac);
		builder.append(", version=");
		builder.append(version);
		builder.append(", buildNo=");
		builder.append(buildNo);
		builder.append(", connectedDate=");
		builder.append(connectedDate);
		builder.append(", lastAlive=");
		builder.append(lastAlive);
		builder.append(", encrypted=");
		builder.append(encrypted);
		builder.append("]");
		return builder.toString();
	}

}

/*
 * Carries one sharing entry (email, numeric user id and display name) as a GWT RPC bean. The
 * no-argument constructor is there for the serializer, and the three-argument one fills every
 * field at once.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DeviceShare implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String email;
	private Integer userId;
	private String name;

	public DeviceShare() {
	}

	public DeviceShare(String email, Integer userId, String name) {
		this.email = email;
		this.userId = userId;
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Id and name pair carried over GWT RPC. It defines no equals or hashCode, so instances compare by
 * identity in collections.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UserNameId implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public UserNameId() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

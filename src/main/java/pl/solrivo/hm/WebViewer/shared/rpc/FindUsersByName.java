/*
 * Request for users that match a name, answered with FindUsersByNameResult. fetchDeleted is a
 * boxed Boolean that stays null unless it is passed to the constructor or set. The constructor
 * fills both fields through their setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class FindUsersByName implements Action<FindUsersByNameResult>{

	private static final long serialVersionUID = 1L;
	private String name;
	private Boolean fetchDeleted;
	
	public FindUsersByName() {
	}

	public FindUsersByName(String name, Boolean fetchDeleted) {
		setName(name);
		setFetchDeleted(fetchDeleted);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Boolean getFetchDeleted() {
		return fetchDeleted;
	}

	public void setFetchDeleted(Boolean fetchDeleted) {
		this.fetchDeleted = fetchDeleted;
	}
	

}

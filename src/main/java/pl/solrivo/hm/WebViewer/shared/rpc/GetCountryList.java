/*
 * Dispatch action asking for a country list, answered with GetCountryListResult. It carries a
 * language string and a country string, both fixed at construction.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetCountryList implements Action<GetCountryListResult> {

	private static final long serialVersionUID = 1L;

	private String language;
	private String country;

	public GetCountryList() {
	}

	public GetCountryList(String language, String country) {
		this.language = language;
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public String getCountry() {
		return country;
	}
}

/*
 * Reply that holds a map from country strings to ISO strings and a separate ordered list of
 * country strings. The list keeps an order that the Map type alone does not guarantee. Both fields
 * are null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;
import java.util.Map;

import net.customware.gwt.dispatch.shared.Result;

public class GetCountryListResult implements Result {

	private static final long serialVersionUID = 1L;

	private Map<String, String> countryToISOMap;
	private List<String> countryOrderedList;

	public void setCountryToISOMap(Map<String, String> countryToISOMap) {
		this.countryToISOMap = countryToISOMap;
	}

	public Map<String, String> getCountryToISOMap() {
		return countryToISOMap;
	}

	public void setCountryOrderedList(List<String> countryOrderedList) {
		this.countryOrderedList = countryOrderedList;
	}

	public List<String> getCountryOrderedList() {
		return countryOrderedList;
	}
	

	
}

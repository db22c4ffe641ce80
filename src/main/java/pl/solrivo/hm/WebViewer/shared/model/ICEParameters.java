/*
 * Groups an ICEParams set, a set of integer ids and a LogConfiguration into one JAXB root element.
 * Equality and hashing delegate to those three objects' own equals and hashCode, and the ICEParams
 * and LogConfiguration versions compare field by field.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ICEParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private ICEParams params;
	/**
	 * Set.equals compares members regardless of order, and a null set equals only another null.
	 */
	private Set<Integer> gcIds;
	private LogConfiguration logConf;

	public ICEParameters() {
	}

	public ICEParams getParams() {
		return params;
	}

	public void setParams(ICEParams params) {
		this.params = params;
	}

	public Set<Integer> getGcIds() {
		return gcIds;
	}

	public void setGcIds(Set<Integer> gcIds) {
		this.gcIds = gcIds;
	}

	public LogConfiguration getLogConf() {
		return logConf;
	}

	public void setLogConf(LogConfiguration logConf) {
		this.logConf = logConf;
	}

	@Override
	public int hashCode() {
		return Objects.hash(params, gcIds, logConf);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ICEParameters other = (ICEParameters) obj;
		return Objects.equals(params, other.params)
				&& Objects.equals(gcIds, other.gcIds)
				&& Objects.equals(logConf, other.logConf);
	}
}

/*
 * Pairs a configuration string with a URL string as a java.io.Serializable bean that ICEParameters
 * embeds. equals and hashCode compare both fields, and two nulls count as equal.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Objects;

public class LogConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String conf;
	private String url;

	public LogConfiguration() {
	}

	public String getConf() {
		return conf;
	}

	public void setConf(String conf) {
		this.conf = conf;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// With both fields null this yields 31*31 = 961.
		return Objects.hash(conf, url);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogConfiguration other = (LogConfiguration) obj;
		return Objects.equals(conf, other.conf)
				&& Objects.equals(url, other.url);
	}
}

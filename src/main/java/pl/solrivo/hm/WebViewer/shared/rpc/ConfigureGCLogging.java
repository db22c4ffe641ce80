/*
 * Request that sends a logging configuration string for the item identified by gcId. The reply is
 * a VoidResult with no data. Both fields stay null after the no-argument constructor and can be
 * set one at a time.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ConfigureGCLogging implements Action<VoidResult>{

	private static final long serialVersionUID = 1L;

	private Integer gcId;
	private String loggingConfiguration;
	
	public ConfigureGCLogging() {}

	public ConfigureGCLogging(Integer gcId, String loggingConfiguration) {
		this.gcId = gcId;
		this.loggingConfiguration = loggingConfiguration;
	}

	public Integer getGcId() {
		return gcId;
	}

	public void setGcId(Integer gcId) {
		this.gcId = gcId;
	}

	public String getLoggingConfiguration() {
		return loggingConfiguration;
	}

	public void setLoggingConfiguration(String loggingConfiguration) {
		this.loggingConfiguration = loggingConfiguration;
	}
	
	
}

/*
 * Describes one device setting as a name, a command and an optional query, and translates between
 * user-facing values and the raw values the device expects. The translation uses a map that
 * defaults to ON→"1" and OFF→"0" and can be replaced with setMapping. It applies only when
 * valueMapping is true; otherwise values pass through unchanged.
 */
package pl.solrivo.containerserver.landevice;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SettingParam {
	
	private static Logger log = Logger.getLogger(SettingParam.class);

	private String sendQuery;
	private String name;
	private String command;
	private boolean valueMapping;

	private Map<String, String> mapping = new HashMap<String, String>() {
		private static final long serialVersionUID = 8953108666812431089L;
		{
			put("ON", "1");
			put("OFF", "0");
		}
	};

	public SettingParam(String name, String command, String sendQuery, boolean valueMapping) {
		this.name = name;
		this.command = command;
		this.sendQuery = sendQuery;
		this.valueMapping = valueMapping;
	}

	public String getSendQuery() {
		return sendQuery;
	}

	public String getName() {
		return name;
	}

	public boolean isSelfSendable() {
		// A setting counts as self-sendable exactly when it has its own send query.
		return sendQuery != null;
	}

	public String getCommand() {
		return command;
	}

	public boolean isValueMapping() {
		return valueMapping;
	}

	public void setMapping(Map<String, String> mapping) {
		this.mapping = mapping;
	}

	/**
	 * Forward lookup with a case-sensitive key: "ON" gives "1", while "on" gives null and logs a
	 * warning.
	 */
	public String rawValue(String desiredValue) {
		log.debug("start rawValue(desiredValue="+desiredValue+")");
		
		if (valueMapping) {
			String value = mapping.get(desiredValue);
			if (value == null) {
				log.warn("Can't map to raw value "+desiredValue);
			}
			return value;
		} else
			return desiredValue;
	}

	/**
	 * Reverse lookup that returns the first key whose value matches, so "0" gives "OFF". A null or
	 * unknown value gives null, and if two keys share a value, HashMap iteration order decides
	 * which key is returned.
	 */
	public String mapValue(String value) {
		log.debug("start mapValue(value="+value+") for parameter name "+name+".");

		if (!valueMapping)
			return value;
				
		if (value != null && mapping.containsValue(value))
			for (Map.Entry<String, String> e : mapping.entrySet())
				if (e.getValue().equals(value)) {
					return e.getKey();
				}

		log.warn("Can't map value: "+value);
		return null;
	}


}

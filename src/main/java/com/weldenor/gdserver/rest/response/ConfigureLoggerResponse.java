/*
 * Reply to a logger configuration request: the request status from Response and, in
 * configurationResult, how the configuration itself ended.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ConfigureLoggerResponse extends Response {
	/**
	 * Separate from status, so a reply can hold a SUCCESS status while this field holds
	 * FAILED_NOANSWER or ERROR.
	 */
	private LoggerConfigurationStatus configurationResult;

	public ConfigureLoggerResponse() {
	}

	public ConfigureLoggerResponse(Status status) {
		super(status);
	}

	public LoggerConfigurationStatus getConfigurationResult() {
		return configurationResult;
	}

	public void setConfigurationResult(LoggerConfigurationStatus configurationResult) {
		this.configurationResult = configurationResult;
	}

}

/*
 * Reply to running a command on the gateway device, wrapping the command's exit status and output
 * in a CommandResult.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ExecuteCommandResponse extends Response {
	/**
	 * Stays null, and is left out of the JSON, when no result was set.
	 */
	private CommandResult result;

	public ExecuteCommandResponse() {
	}

	public ExecuteCommandResponse(Status status) {
		super(status);
	}

	public CommandResult getResult() {
		return result;
	}

	public void setResult(CommandResult result) {
		this.result = result;
	}

}

package com.weldenor.gdserver.rest.response;

/** Exit status and output of a command run on the gateway device. */
public class CommandResult {
	private int statusCode;
	private String output;

	public CommandResult() {
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	@Override
	public String toString() {
		return "CommandResult [statusCode=" + statusCode + ", output=" + output + "]";
	}

}

/*
 * Outcome of configuring a logger: success, no answer, or error.
 */
package com.weldenor.gdserver.rest.model;

public enum LoggerConfigurationStatus {
	SUCCESS, FAILED_NOANSWER, ERROR
}

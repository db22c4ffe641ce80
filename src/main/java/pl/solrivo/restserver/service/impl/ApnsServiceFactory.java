/*
 * Collects the APNs connection settings through Spring @Value setters, each with a default: empty
 * certificate path and password, and localhost on ports 2195 and 2196. On every getInstance call
 * it builds a new notnoop ApnsService from them. Callers must handle null, which comes back both
 * when the path is unset and when the builder throws a runtime exception; the exception case is
 * logged as an error.
 */
package pl.solrivo.restserver.service.impl;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the APNs (Apple push) service from the apns.* properties.
 * Without a certificate no service is built (getInstance returns null).
 */
@Component
public class ApnsServiceFactory {

	private static Logger log = Logger.getLogger(ApnsServiceFactory.class);

	private String certificatePath;
	private String certificatePassword;
	private String gatewayHost;
	private int gatewayPort;
	private String feedbackHost;
	private int feedbackPort;

	@Value("${apns.certificatePath:}")
	public void setCertificatePath(String certificatePath) {
		this.certificatePath = certificatePath;
	}

	@Value("${apns.certificatePassword:}")
	public void setCertificatePassword(String certificatePassword) {
		this.certificatePassword = certificatePassword;
	}

	@Value("${apns.gatewayHost:localhost}")
	public void setGatewayHost(String gatewayHost) {
		this.gatewayHost = gatewayHost;
	}

	@Value("${apns.gatewayPort:2195}")
	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	@Value("${apns.feedbackHost:localhost}")
	public void setFeedbackHost(String feedbackHost) {
		this.feedbackHost = feedbackHost;
	}

	@Value("${apns.feedbackPort:2196}")
	public void setFeedbackPort(int feedbackPort) {
		this.feedbackPort = feedbackPort;
	}

	public ApnsService getInstance() {
		log.debug("start getInstance()");
		// A whitespace-only path counts as unset, like the empty default.
		if (certificatePath == null || certificatePath.trim().isEmpty()) {
			log.warn("No APNS certificate configured (apns.certificatePath), push notifications to Apple devices are off.");
			return null;
		}
		try {
			// The path is trimmed but the password is passed unchanged. Certificate or connection
			// setup problems that the builder raises as runtime exceptions are caught below.
			return APNS.newService()
					.withCert(certificatePath.trim(), certificatePassword)
					.withGatewayDestination(gatewayHost, gatewayPort)
					.withFeedbackDestination(feedbackHost, feedbackPort)
					.build();
		} catch (RuntimeException e) {
			log.error("Cannot create APNS service: " + e.getMessage());
			// The stack trace goes to standard error, not to the log, and only when debug logging
			// is on.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}
}

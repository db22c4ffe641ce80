/*
 * The answer to a log-in or session query: session id and type, a log-in flag, the username and
 * the subscription end date, sent by GWT RPC and JAXB.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuthenticationStatus implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String sessionType;
	/**
	 * A primitive, so a new object reads as logged out until it is set.
	 */
	private boolean loggedIn;
	private String username;
	/**
	 * Null when no date is set; the setter stores the caller's Date object itself, not a copy.
	 */
	private Date subscriptionValidTo;

	public AuthenticationStatus() {
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getSubscriptionValidTo() {
		return subscriptionValidTo;
	}

	public void setSubscriptionValidTo(Date subscriptionValidTo) {
		this.subscriptionValidTo = subscriptionValidTo;
	}
}

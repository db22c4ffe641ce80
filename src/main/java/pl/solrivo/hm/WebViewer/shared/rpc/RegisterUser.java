/*
 * Dispatch action that sends a User to be registered together with the captcha text the person
 * typed, answered with a RegisterUserResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.User;

public class RegisterUser implements Action<RegisterUserResult> {

	private static final long serialVersionUID = 1L;

	private User user;
	private String captcha;

	public RegisterUser() {
	}

	public RegisterUser(User user, String captcha) {
		this.user = user;
		this.captcha = captcha;
	}

	public User getUser() {
		return user;
	}

	public String getCaptcha() {
		return captcha;
	}
}

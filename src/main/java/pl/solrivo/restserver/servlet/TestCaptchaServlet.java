/*
 * Writes the answer of the captcha stored in the current Shiro session as a plain-text response.
 */
package pl.solrivo.restserver.servlet;

import com.allen_sauer.gwt.log.client.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.web.HttpRequestHandler;

public class TestCaptchaServlet implements HttpRequestHandler
{

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Log.debug("TestCaptchaServlet: request = "+request.toString());
		
		// retrieve captcha from session
		Subject currentUser = SecurityUtils.getSubject();
		Session session = currentUser.getSession();
		// An earlier request in the same session must already have stored a Captcha under
		// "simpleCaptcha". Otherwise captcha is null and getAnswer() throws.
		Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
		String captchaAnswer = captcha.getAnswer();
		
		response.setContentType("text/plain");
		response.getOutputStream().print(captchaAnswer);
		
		Log.debug("TestCaptchaServlet: response = "+response.toString());
	}

}

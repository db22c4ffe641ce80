/*
 * Stand-in for SimpleCaptcha's nl.captcha.servlet.SimpleCaptchaServlet, which the served jar
 * io.imunity.simplecaptcha:simplecaptcha:1.3.0 does not contain. It builds a Captcha with Captcha.Builder,
 * puts it in the session under Captcha.NAME ("simpleCaptcha", read by AuthenticationUtils.isCaptchaCorrect and
 * TestCaptchaServlet) and answers its image as PNG. Init parameters: captcha-width (200), captcha-height (50).
 */
package nl.captcha.servlet;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

public class SimpleCaptchaServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private int width = 200;
	private int height = 50;

	@Override
	public void init() throws ServletException {
		width = intParameter("captcha-width", width);
		height = intParameter("captcha-height", height);
	}

	private int intParameter(String name, int defaultValue) {
		String value = getInitParameter(name);
		return value != null && value.trim().matches("[0-9]{1,4}") ? Integer.parseInt(value.trim()) : defaultValue;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Captcha captcha = new Captcha.Builder(width, height).addText().addBackground().addNoise().gimp().addBorder().build();
		// through Shiro's filter, request.getSession() is the Shiro session that AuthenticationUtils reads
		request.getSession().setAttribute(Captcha.NAME, captcha);

		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("image/png");
		ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
	}
}

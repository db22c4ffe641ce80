/*
 * Serves the forgotten-password page in two steps on one URL: a request with a known code but
 * without both password fields shows the form, and one with both fields asks UserService to change
 * the password. The code is checked against the stored users before either step, so an unknown
 * code never reaches the form. A failed change returns to the form with the status name in the
 * request attribute status.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.service.UserService;

/**
 * Page of the forgotten-password link: parameter code shows the form, code + password + confirmPassword change the password.
 */
public class ChangePasswordServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(ChangePasswordServlet.class);

	private UserService userService;

	private UserDAO userDAO;

	@Autowired
	@Required
	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO)
	{
		this.userDAO = userDAO;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String code = request.getParameter("code");
		if (code == null || code.trim().isEmpty())
		{
			log.debug("no change password code, returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Only checks that some user holds the code; the change itself is made by
		// changePasswordByCode with the same code.
		if (userDAO.findUserByChangePasswordCode(code) == null)
		{
			log.debug("invalid change password code");
			request.getRequestDispatcher("/jsp/InvalidChangePasswordCode.jsp").forward(request, response);
			return;
		}

		String password = request.getParameter("password");
		String confirmPassword = request.getParameter("confirmPassword");
		// When only one of the two fields is sent, the form is shown again without any status.
		if (password == null || confirmPassword == null)
		{
			request.getRequestDispatcher("/jsp/ChangePassword.jsp").forward(request, response);
			return;
		}

		ChangePasswordResponse changePasswordResponse = userService.changePasswordByCode(code, password, confirmPassword);
		// A null response gives a null status, which fails the check below and is reported as
		// ERROR.
		ChangePasswordResponse.ChangePasswordStatus status = changePasswordResponse != null ? changePasswordResponse.status : null;
		if (status == ChangePasswordResponse.ChangePasswordStatus.SUCCESS)
		{
			request.getRequestDispatcher("/jsp/PasswordChanged.jsp").forward(request, response);
			return;
		}

		log.debug("change password by code failed: " + status);
		// The form page reads this attribute to show why the change failed.
		request.setAttribute("status", status != null ? status.name() : ChangePasswordResponse.ChangePasswordStatus.ERROR.name());
		request.getRequestDispatcher("/jsp/ChangePassword.jsp").forward(request, response);
	}
}

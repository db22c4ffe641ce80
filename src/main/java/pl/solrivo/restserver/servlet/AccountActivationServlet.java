/*
 * Handles the activation link: the code parameter is split at its last underscore into an
 * activation code and a user id, and the account is activated only when both lead to the same user
 * who still holds this code. Missing or malformed input gets a bare 404, a mismatch or a failed
 * update forwards to an error page, and success clears the activation code within one transaction.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;

/**
 * Activates a user account from the link of the activation e-mail: parameter code = "<activation code>_<user id>".
 */
public class AccountActivationServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(AccountActivationServlet.class);

	private UserDAO userDAO;

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO)
	{
		this.userDAO = userDAO;
	}

	@Override
	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String code = request.getParameter("code");
		if (code == null)
		{
			log.debug("no activation code, returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The last underscore is used, so the activation code itself may contain underscores.
		// Example: "ab_cd_42" gives code "ab_cd" and user id 42; "_42" and a value without an
		// underscore give separator <= 0 and a 404.
		int separator = code.lastIndexOf('_');
		// At most nine digits, so Integer.valueOf below cannot overflow.
		if (separator <= 0 || !code.substring(separator + 1).matches("[0-9]{1,9}"))
		{
			log.debug("malformed activation code, returning 404");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String activationCode = code.substring(0, separator);
		Integer userId = Integer.valueOf(code.substring(separator + 1));

		UserEntity user = userDAO.findUserById(userId);
		UserEntity userByCode = userDAO.findUserByActivationCode(activationCode);
		// Both lookups must reach the same user and the code must still be stored on that user, so
		// a code of one account with the id of another is rejected.
		if (user == null || userByCode == null || user.getId() == null || !user.getId().equals(userByCode.getId())
				|| !activationCode.equals(user.getActivationCode()))
		{
			log.debug("invalid activation code for userId=" + userId);
			request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp").forward(request, response);
			return;
		}

		// With the code cleared, a second click on the same link no longer matches and ends on the
		// invalid-code page.
		user.setActivationCode(null);
		if (userDAO.updateUser(user) == null)
		{
			log.warn("could not activate the account of userId=" + userId);
			request.getRequestDispatcher("/jsp/ErrorDuringActivation.jsp").forward(request, response);
			return;
		}

		log.debug("account of userId=" + userId + " activated");
		request.getRequestDispatcher("/jsp/ActivationSuccess.jsp").forward(request, response);
	}
}

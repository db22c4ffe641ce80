/*
 * Signs a user in from a single sign-on provider and redirects them with a session cookie.
 * handleRequest checks the check_token and provider parameters and fetches user data from the
 * provider with EpicentroUserInfoRequest. It then finds the local user by SSO id, or creates one
 * if no user already has that email. It authenticates through AuthenticationUtils and, for a newly
 * created user whose provider enables it, activates a NAS device whose MAC address comes from the
 * user's cpe serial number. Finally it sets a JSESSIONID cookie and redirects to the configured
 * SSO redirect URL.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.SSOServiceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.SSOParameterEntity;
import pl.solrivo.restserver.db.main.SSOServiceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateCameraResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;

/**
 * SSO authentication servlet
 */
public class SsoAuthenticationServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(SsoAuthenticationServlet.class);
	
	private ParameterService parameterService;
	private ProductDAO productDAO;
	private UserDAO userDAO;
	private SSOServiceDAO ssoServiceDAO;
	private SSOParameterDAO ssoParameterDAO;
	private AuthenticationUtils authUtils;
	private LanDeviceService lanDeviceService;
	
	@Autowired
    @Required
	public void setParameterService(ParameterService service)
    {
        this.parameterService = service;
    }

	@Autowired
    @Required
	public void setProductDAO(ProductDAO productDAO)
    {
        this.productDAO = productDAO;
    }
	
	@Autowired
    @Required
	public void setUserDAO(UserDAO userDAO)
    {
        this.userDAO = userDAO;
    }
	
	@Autowired
    @Required
	public void setAuthenticationUtils(AuthenticationUtils authUtils)
    {
        this.authUtils = authUtils;
    }
	
	@Autowired
    @Required
	public void setSsoServiceDAO(SSOServiceDAO ssoServiceDAO)
    {
        this.ssoServiceDAO = ssoServiceDAO;
    }
	
	@Autowired
    @Required
	public void setSsoParameterDAO(SSOParameterDAO ssoParameterDAO)
    {
        this.ssoParameterDAO = ssoParameterDAO;
    }
	
	@Autowired
    @Required
	public void setLanDeviceService(LanDeviceService lanDeviceService)
    {
        this.lanDeviceService = lanDeviceService;
    }
	
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{		
		log.debug(new StringBuilder("start SsoAuthenticationServlet.handleRequest (request url=")
			.append(request.getRequestURL()).append(")").toString());	
		
		String token = request.getParameter("check_token");
		// A missing token and a token of only whitespace both give 404, with no call to the
		// provider.
		if ((token == null) || "".equals(token.trim()))
		{
			log.debug("check_token is empty, returning 404");
			response.setStatus(404);
			return;
		}
		
		String provider = request.getParameter("provider");
		
		List<String> ssoNames = ssoServiceDAO.getAllSSONames();
		// The provider must be one of the names stored for SSO services; it is then loaded by
		// name, and a null result there also gives 404.
		if ((provider == null) || "".equals(provider.trim()) || !ssoNames.contains(provider))
		{
			log.debug("provider is empty or not present in database, returning 404");
			response.setStatus(404);
			return;
		}
		
		SSOServiceEntity ssoService = ssoServiceDAO.findSSOServiceByName(provider);
		if (ssoService == null)
		{
			log.debug(new StringBuilder("no SSO service for name = '").append(provider).append("', returning 404").toString());
			response.setStatus(404);
			return;
		}
		
		try 
		{
			// Set only in the branch that creates a new user, so returning users never trigger NAS
			// registration.
			boolean registerNAS = false;
			
			EpicentroUserInfoRequest userInfoRequest = new EpicentroUserInfoRequest(token, ssoService.toDTO(), ssoParameterDAO);
			EpicentroUserInfoRequest.UserInfo userInfo = userInfoRequest.execute();
			// A null result means no usable answer came back from the provider; an answer carrying
			// an error field is treated as a rejected token instead (401).
			if (userInfo == null)
			{
				log.debug("problem with sending request to SSO service - probably due to wrong SSO parameters configuration, returning 500");
				response.setStatus(500);
				return;
			}
			
			if (userInfo.error != null)
			{
				log.debug("SSO service responded with error, returning 401");
				response.setStatus(401);
				return;
			}
			
			// The default product is looked up once and only used when a new user is created.
			Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
			ProductEntity defaultProduct = productDAO.findProductByIdWithTransaction(defaultProductId);
			
			// Users are matched on the pair of SSO id and provider name, so the same SSO id under
			// another provider is a different user.
			UserEntity userEntity = userDAO.findUserBySsoIdAndSsoServiceName(userInfo.id, provider);
			if (userEntity == null)
			{
				// check if only existing user is not for this provider
				UserEntity ue = null;
				try 
				{
					// The email check stops a second account with an email that already belongs to
					// another user; a lookup failure ends the request with 500.
					ue = userDAO.findUserByEmailAddress(userInfo.email);
				}
				catch (RuntimeException re)
				{
					log.debug(new StringBuilder("there was an error while finding user for email '").append(userInfo.email).append(", returning 500").toString());
					response.setStatus(500);
					return;
				}
				if (ue != null)
				{
					log.debug(new StringBuilder("user with email = '").append(userInfo.email).append("' already exists, but not for provider = '")
						.append(provider).append("', returning 401").toString());
					response.setStatus(401);
					return;
				}
			
				// create user
				userEntity = new UserEntity();
				userEntity.setSsoId(userInfo.id);
				userEntity.setSsoService(ssoService);
				userEntity.setAddedDate(new Date());
				userEntity.setDeleted(0);
				userEntity.setEmail(userInfo.email);
				userEntity.setFirstname(userInfo.firstName);
				userEntity.setLastname(userInfo.lastName);
				// The username is the email from the provider, so it is unique only as far as the
				// email check above ensures it.
				userEntity.setUsername(userInfo.email);
				userEntity.setProduct(defaultProduct);
				
				// The provider does not supply these profile fields, so they are stored as empty
				// strings and mailing is off.
				userEntity.setAddress("");
				userEntity.setTown("");
				userEntity.setZipCode("");
				userEntity.setCountry("");
				userEntity.setLanguage("");
				userEntity.setMailing(false);
				
				userEntity = userDAO.createUserWithTransaction(userEntity);
				
				// retrieve provider configuration and determine whether device with given cpe should be registered
				SSOParameterEntity shouldRegisterNASParam = ssoParameterDAO.findSSOParameter(provider, "should_register_nas");
				String shouldRegisterNASParamValue = (shouldRegisterNASParam != null ? shouldRegisterNASParam.getValue() : null);
				// Boolean.valueOf gives true only for "true" in any case; a missing parameter or
				// value means false.
				Boolean shouldRegisterNAS = (shouldRegisterNASParamValue != null ? Boolean.valueOf(shouldRegisterNASParamValue) : false);
				// Registration also needs a cpe that passes verifySerialNumber.
				if (shouldRegisterNAS && verifySerialNumber(userInfo.cpe))
					registerNAS = true;
			}
			
			// authenticate user
			AuthenticateResponse.AuthenticateStatus status = authUtils.authenticate(null, null, userInfo.id, false);
			if (status != AuthenticateResponse.AuthenticateStatus.OK)
			{
				log.debug("unable to login user, returning 401");
				response.setStatus(401);
				return;
			}
			
			log.debug(new StringBuilder("user '").append(userInfo.email).append("' successfully logged in").toString());
			
			// register NAS if should
			if (registerNAS)
			{
				log.debug(new StringBuilder("attempting to register NAS device with serial number = ").append(userInfo.cpe).toString());
				// Example: cpe "12345A6789012" becomes "12:34:56:78:90:12".
				String macAddress = convertSerialToMac(userInfo.cpe);
				ActivateCameraResponse res = lanDeviceService.activateCamera(macAddress, LanDeviceServiceExt.DeviceType.NAS);
				
				// The outcome of activation is only logged; a failed activation does not stop the
				// sign-in or the redirect.
				log.debug(new StringBuilder("registration of NAS device returned with status = ").append(res.status.toString()).toString());
			}
			
			// set cookie
            Session currentSession = authUtils.getCurrentSubject().getSession();
            // Shiro session timeouts are in milliseconds, so 15 * 60000 = 900000 ms, which is 15
            // minutes.
            currentSession.setTimeout(15 * 60000);
            String sessionId = currentSession.getId().toString();
            Cookie cookie = new Cookie("JSESSIONID", sessionId);
            String redirectUrl = parameterService.getParameterValue(ParameterService.ParameterCode.SSO_REDIRECT_URL);
            // The cookie path is the redirect URL itself, which ties the cookie to that location.
            cookie.setPath(redirectUrl);
           
            // Any Set-Cookie header already set on the response is replaced by an empty one before
            // the JSESSIONID cookie is added.
            if (response.containsHeader("SET-COOKIE")){
               response.setHeader("SET-COOKIE", "");
            }
            response.addCookie(cookie);
           
            // redirect
            response.sendRedirect(redirectUrl);
		}
		catch (IOException e)
		{
			// These exceptions are only printed; no status is set here, and the method returns
			// normally.
			e.printStackTrace();
		} 
		catch (InvalidSessionException e) 
		{
			e.printStackTrace();
		} 
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * matches() needs the whole string to fit: five digits, one letter, then seven digits, e.g.
	 * "12345A6789012". A null cpe would throw here.
	 */
	private boolean verifySerialNumber(String cpe)
	{
		return cpe.matches("[0-9]{5}[a-zA-Z][0-9]{7}");
	}
	
	private String convertSerialToMac(String cpe)
	{
		String mac = "";
		
		// The letters are removed first, leaving twelve digits for a valid serial. The groups of
		// two are then joined with colons into six pairs.
		mac = cpe.replaceAll("[a-zA-Z]+", "").replaceAll("(..)(..)(..)(..)(..)(..)", "$1:$2:$3:$4:$5:$6");
		
		return mac;
	}
}

/*
 * Checks a request's username and password against the credentials stored as parameters of a LAN
 * device, whose id is read from Shiro's thread context under the key "lanDecviceId". The public
 * authenticate looks the device up through the DAO and hands the check to the private overload. On
 * success it returns a new token with the caller's principal, the caller's credentials and no
 * authorities. A missing device raises AuthenticationCredentialsNotFoundException and a failed
 * check raises BadCredentialsException, so the device id must be in the thread context before the
 * call.
 */
package pl.solrivo.restserver.rest.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Component
public class BasicAuthenticationManager implements AuthenticationManager {
	@Autowired
	private LanDeviceDAO lanDeviceDAO;

	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Override
	public Authentication authenticate(Authentication auth)
			throws AuthenticationException {
		
		// pobierz lanDeviceId
		Integer lanDeviceId = (Integer)ThreadContext.get("lanDecviceId");
		// If nothing was stored under the key, lanDeviceId is null and is passed to the DAO as is;
		// the tests rely on this by expecting findLanDeviceById(null).
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device != null) {
			if (authenticate(device, auth)) {
		        Collection<GrantedAuthorityImpl> authorities = new ArrayList<GrantedAuthorityImpl>();
		        // The constructor that takes authorities marks the token as authenticated, here
		        // with an empty authority list.
		        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(auth.getPrincipal(), auth.getCredentials(), authorities);
		        return token;
		      } else {
		        throw new BadCredentialsException("Bad credentials for lan device for id="+lanDeviceId+".");
		      }
		} else {
			throw new AuthenticationCredentialsNotFoundException("Not found lanDevice for id="+lanDeviceId+".");
		}

	}

	/**
	 * Returns true only when the device has parameters, both "alarm_user" and "alarm_pass" are
	 * set, the request has a non-null principal and credentials, the principal equals the stored
	 * user and the credentials match the stored password; every other case gives false instead of
	 * an exception.
	 */
	private boolean authenticate(final LanDeviceEntity device,
			Authentication authentication) {
		// sprawdz czy system zawiera dane autentykacji
		if ((device == null) || 
				(device.getLanDeviceParams()==null) || 
				device.getLanDeviceParams().isEmpty()) {
			return false;
		}

		// wymogiem na przeslanie autentykacji
		if (authentication == null) {
			return false;
		}

		String alarmUser = device.getParamValue("alarm_user");
		String alarmPass = device.getParamValue("alarm_pass");

		// wymogiem jest to aby wszystkie dane w moim systemie byly niepuste, tj.:
		// 1. alarmUser,
		// 2. alarmPass,
		// 3. authentication.getPrincipal()
		// 4. authentication.getCredentials()
		if ((alarmUser == null) || (alarmPass == null) 
				|| (authentication.getPrincipal()==null) || (authentication.getCredentials()==null)) {
			return false;
		}

		// nastepnie sprawdzamy zgodnosc w kontekscie uzytkownika i hasla
		if (!alarmUser.equals(authentication.getPrincipal()) || !passwordMatches(alarmPass, authentication.getCredentials())) {
			return false;
		}
		
		return true;
	}

	/**
	 * Credentials that are not a String, such as a char array, fail at once; otherwise both sides
	 * are encoded as UTF-8 and compared byte by byte, so "test5A" against "test5Aa" fails on the
	 * differing length.
	 */
	private static boolean passwordMatches(String expected, Object actual) {
		if (!(actual instanceof String)) {
			return false;
		}
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(expected.getBytes(utf8), ((String) actual).getBytes(utf8));
	}
}

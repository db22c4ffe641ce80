/*
 * Supplies user details for digest authentication from the LAN device parameters, not from the
 * given name. The device id comes from Shiro's thread context under "lanDecviceId". The returned
 * User carries the stored "alarm_user" and "alarm_pass" and no authorities. The username argument
 * is never read, so any name yields that device's credentials, and a missing device raises
 * UsernameNotFoundException.
 */
package pl.solrivo.restserver.rest.security;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Component
public class DigestUserDetailsService implements UserDetailsService {

	@Autowired
	private LanDeviceDAO lanDeviceDAO;
	
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	@Override
	public UserDetails loadUserByUsername(String username)
			throws UsernameNotFoundException, DataAccessException {
		

		// pobierz lanDeviceId
		Integer lanDeviceId = (Integer)ThreadContext.get("lanDecviceId");
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device != null) {
			Collection<GrantedAuthorityImpl> authorities = new ArrayList<GrantedAuthorityImpl>();
			String alarmUser = device.getParamValue("alarm_user");
			String alarmPass = device.getParamValue("alarm_pass");
	        // The flags map to enabled=false, accountNonExpired, credentialsNonExpired and
	        // accountNonLocked=true; Spring's User constructor throws IllegalArgumentException if
	        // alarmUser or alarmPass is null.
	        User user = new User(alarmUser,alarmPass, false, true, true, true, authorities);
			return user;
		} else {
			throw new UsernameNotFoundException("not found device");
		}
	}
}

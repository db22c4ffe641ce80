/*
 * Unit tests for DigestUserDetailsService with a PowerMock/EasyMock DAO. The success case builds a
 * device whose parameters hold "test" and "test5A" and compares the result with a User built from
 * the same values and flags. The second case makes the DAO return null and expects
 * UsernameNotFoundException. The thread context is not set, so the lookup is expected with a null
 * id.
 */
package pl.solrivo.restserver.rest.security;

import java.util.ArrayList;
import java.util.Collection;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ DigestUserDetailsService.class })
public class DigestUserDetailsServiceTests {
	private DigestUserDetailsService digestUserDetailsService;
	private LanDeviceDAO lanDeviceDAO;
	
	@Before
	public void setUp() {
		digestUserDetailsService = new DigestUserDetailsService();
		
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		// Injected through the setter because no Spring context autowires the field in this test.
		digestUserDetailsService.setLanDeviceDAO(lanDeviceDAO);
	}

	@Test
	public void testAuthSuccesfull() {
		// given
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,true,true);
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(22, "alarm_user", "test", "test"));
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(23, "alarm_pass", "test5A", "test5A"));
		
		// The id is null because nothing puts "lanDecviceId" into the thread context here.
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(null)).andReturn(device);
		
		PowerMock.replayAll();
		
		// when
		UserDetails response = digestUserDetailsService.loadUserByUsername("test");

		// then
		Collection<GrantedAuthorityImpl> authorities = new ArrayList<GrantedAuthorityImpl>();
		// Spring's User.equals compares only usernames, so this assertion turns on the name
		// "test"; the password and flags are not part of the comparison.
		UserDetails expectedResponse = new User("test", "test5A", false, true, true, true, authorities);
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test(expected=UsernameNotFoundException.class)
	public void testAuthNotFoundDevice() {
		// given
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(null)).andReturn(null);

		PowerMock.replayAll();
		
		// when
		digestUserDetailsService.loadUserByUsername("test");
		
		// then
		PowerMock.verifyAll();
	}
	
	// The mock reference is cleared after each test; setUp creates a new one.
	@After
	public void tearDown() {
		lanDeviceDAO = null;
	}
}

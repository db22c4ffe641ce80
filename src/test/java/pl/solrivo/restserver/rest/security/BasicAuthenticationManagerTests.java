/*
 * Unit tests for BasicAuthenticationManager that use PowerMock's EasyMock mocks for the DAO and
 * the incoming Authentication. Each test builds a device with TestDataUtils, adds "alarm_user" and
 * "alarm_pass" parameters, records the expected calls, switches to replay and runs authenticate.
 * It then checks the result or the declared exception. The thread context is never set, so every
 * device lookup is expected with a null id.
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
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.test.rest.TestDataUtils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ BasicAuthenticationManager.class })
public class BasicAuthenticationManagerTests {
	private BasicAuthenticationManager authenticationManager;
	private LanDeviceDAO lanDeviceDAO;
	private Authentication authentication;
	
	@Before
	public void setUp() {
		// Fresh manager and mocks are created before every test, so recorded expectations never
		// carry over between tests.
		authenticationManager = new BasicAuthenticationManager();
		
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		// Injected through the setter because no Spring context runs here to autowire the field.
		authenticationManager.setLanDeviceDAO(lanDeviceDAO);
		
		authentication = PowerMock.createMock(Authentication.class);
	}
	
	@Test
	public void testAuthSuccesfull() {
		// given
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,true,true);
		// The getParamValue lookups in the manager read these two entries, giving user "test" and
		// password "test5A".
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(22, "alarm_user", "test", "test"));
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(23, "alarm_pass", "test5A", "test5A"));
		
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(null)).andReturn(device);

		// Three calls each: the null check and the comparison in the private authenticate, then
		// the token construction in the public one; credentials are likewise read by the null
		// check, by passwordMatches and by the token.
		EasyMock.expect(authentication.getPrincipal()).andReturn("test"); EasyMock.expectLastCall().times(3);
		EasyMock.expect(authentication.getCredentials()).andReturn("test5A"); EasyMock.expectLastCall().times(3);
		
		// Calls made before replay are recorded as expectations; calls made after it are checked
		// against them.
		PowerMock.replayAll();
		
		// when
		Authentication response = authenticationManager.authenticate(authentication);
		
		// then
		Collection<GrantedAuthorityImpl> authorities = new ArrayList<GrantedAuthorityImpl>();
		Authentication expectedResponse = new UsernamePasswordAuthenticationToken("test", "test5A", authorities);
		// Token equality compares principal, credentials and authorities, so this holds for
		// "test", "test5A" and an empty authority list.
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test(expected=BadCredentialsException.class)
	public void testAuthIncorrectCredentials() {
		// given
		LanDeviceEntity device = TestDataUtils.prepareLanDeviceEntity(true,true,true);
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(22, "alarm_user", "test", "test"));
		device.getLanDeviceParams().add(TestDataUtils.prepareLanDeviceParamEntity(23, "alarm_pass", "test5A", "test5A"));
		
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(null)).andReturn(device);

		EasyMock.expect(authentication.getPrincipal()).andReturn("test"); EasyMock.expectLastCall().times(3);
		// "test5Aa" differs from the stored "test5A", so passwordMatches returns false and
		// BadCredentialsException is thrown before any token is built.
		EasyMock.expect(authentication.getCredentials()).andReturn("test5Aa"); EasyMock.expectLastCall().times(3);
		
		PowerMock.replayAll();
		
		// when
		authenticationManager.authenticate(authentication);
		
		// then
		PowerMock.verifyAll();
	}
	
	// The DAO returns null, so the exception comes from the device check, before the
	// Authentication mock, which has no expectations, is ever touched.
	@Test(expected=AuthenticationCredentialsNotFoundException.class)
	public void testAuthNotFoundDevice() {
		// given
		EasyMock.expect(lanDeviceDAO.findLanDeviceById(null)).andReturn(null);
		
		PowerMock.replayAll();
		
		// when
		authenticationManager.authenticate(authentication);
		
		// then
		PowerMock.verifyAll();
	}
	
	// References are dropped after each test so the next setUp starts from new mocks.
	@After
	public void tearDown() {
		lanDeviceDAO = null;
		authentication = null;
	}
}

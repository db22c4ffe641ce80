/*
 * Unit test of deleteInactiveDevices with the factory, the APNS service and the notification DAO
 * all mocked. The test records the calls it expects on the mocks, switches them to replay, runs
 * the method once and then verifies that each recorded call happened. The sample data holds three
 * inactive tokens, so the path that removes notifications is the one exercised.
 */
package pl.solrivo.restserver.service.impl;

import com.notnoop.apns.ApnsService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.EventNotificationDAO;

/**
 * The class under test is prepared for PowerMock's bytecode handling, which PowerMockRunner
 * applies when it loads the test.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(InactiveAppleDeviceServiceImpl.class)
public class InactiveAppleDeviceServiceTests {

	private InactiveAppleDeviceServiceImpl appleDeviceService;
	private ApnsServiceFactory apnsServiceFactory;
	private EventNotificationDAO eventNotificationDAO;
	
	@Before
	public void setUp() {
		appleDeviceService = new InactiveAppleDeviceServiceImpl();
		apnsServiceFactory = PowerMock.createMock(ApnsServiceFactory.class);
		appleDeviceService.setApnsServiceFactory(apnsServiceFactory);
		eventNotificationDAO = PowerMock.createMock(EventNotificationDAO.class);
		appleDeviceService.setEventNotificationDAO(eventNotificationDAO);
	}
	
	@Test
	public void testDeleteInactiveDevices() {
		
		ApnsService apnsService = PowerMock.createMock(ApnsService.class);
		EasyMock.expect(apnsServiceFactory.getInstance()).andReturn(apnsService);
		// Calling a void method on a mock while recording registers it as an expected call, so
		// start and stop must each happen once.
		apnsService.start();
		Map<String, Date> inactiveDevices = new HashMap<String, Date>();
		Date date = new Date();
		inactiveDevices.put("1", date);
		inactiveDevices.put("2", date);
		inactiveDevices.put("3", date);
		EasyMock.expect(apnsService.getInactiveDevices()).andReturn(inactiveDevices);
		apnsService.stop();
		// This is a separate HashSet with the same three tokens. EasyMock matches arguments by
		// equals, so it matches the map's keySet because the elements are the same.
		Set<String> tokens = new HashSet<String>();
		tokens.add("1");
		tokens.add("2");
		tokens.add("3");
		// The returned 3 only feeds the debug log, so the test checks which calls were made and
		// not the count.
		EasyMock.expect(eventNotificationDAO.removeEventNotifications(tokens)).andReturn(3);
		
		PowerMock.replayAll();
		
		appleDeviceService.deleteInactiveDevices();
		
		// Fails if any recorded call did not happen, such as stop or the removal with the three
		// tokens.
		PowerMock.verifyAll();
		
	}
	
	@After
	public void tearDown() {
		// Nulling the fields does not reset the mocks. setUp builds new ones before each test.
		eventNotificationDAO = null;
		apnsServiceFactory = null;
		appleDeviceService = null;
	}
	
}

/*
 * Tests ParameterServiceImpl against a PowerMock-created ParameterDAO mock: each test records
 * expected DAO calls with EasyMock, switches to replay, calls the service and verifies. A DAO call
 * that was not recorded fails the test, which is how the null-code and missing-parameter tests
 * prove the DAO is left alone. authUtils is never set, so the logged-in readers are not exercised
 * here.
 */
package pl.solrivo.restserver.service.impl;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.ParameterDAO;
import pl.solrivo.restserver.db.main.ParameterEntity;
import pl.solrivo.restserver.service.ParameterService;

@RunWith(PowerMockRunner.class)
@PrepareForTest(ParameterServiceImpl.class)
public class ParameterServiceImplTests {

	private ParameterServiceImpl parameterService;
	
	// ========== Mocks ==========
	
	private ParameterDAO parameterDAO;

	// ========== Methods ========
	
	@Before
	public void setUp() {
		parameterService = new ParameterServiceImpl();
		
		// The mock is injected through the public setter rather than by Spring, so parameterDAO is
		// the only dependency set.
		parameterDAO = PowerMock.createMock(ParameterDAO.class);
		parameterService.setParameterDAO(parameterDAO);
	}

	@Test
	public void testGetParameterValue() {

		// Prepare dummy parameter
		ParameterEntity parameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");

		// Prepare expectations
		EasyMock.expect(parameterDAO.getParameter("payment.notificationEmail")).andReturn(parameter);

		// Execute test code
		PowerMock.replayAll();
		// Passes only because PAYMENT_NOTIFICATION_EMAIL's getCode returns
		// "payment.notificationEmail", the key the expectation was recorded with.
		Assert.assertEquals("parameterValue", parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testGetParameterValueForMissingParameter() {

		// Prepare expectations
		EasyMock.expect(parameterDAO.getParameter("payment.notificationEmail")).andReturn(null);

		// Execute test code
		PowerMock.replayAll();
		Assert.assertEquals(null, parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testGetParameterValueForNullParameterCode() {

		// Execute test code
		PowerMock.replayAll();
		// Nothing is recorded, so verifyAll passes only if the service returned before touching
		// the DAO.
		Assert.assertEquals(null, parameterService.getParameterValue(null));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testAddParameter() {

		// Prepare entity to save
		ParameterEntity parameter = new ParameterEntity();
		// The service builds its own entity, so the createParameter expectation matches only
		// through ParameterEntity.equals treating this id-less entity as equal to it.
		parameter.setCode("payment.notificationEmail");
		parameter.setValue("parameterValue");

		// Prepare mocked saved entity
		ParameterEntity savedParameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");

		// Prepare expectations
		EasyMock.expect(parameterDAO.createParameter(parameter)).andReturn(savedParameter);

		// Execute test code
		PowerMock.replayAll();
		// true follows from the mock returning a non-null entity; its id of 1 is not checked.
		Assert.assertEquals(true, parameterService.addParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "parameterValue"));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testAddParameterForNullParameterCode() {

		// Execute test code
		PowerMock.replayAll();
		Assert.assertEquals(false, parameterService.addParameter(null, "parameterValue"));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testUpdateParameter() {

		// Prepare entity to save
		ParameterEntity parameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");

		// Prepare mocked entity
		EasyMock.expect(parameterDAO.findParameterByParameterCode("payment.notificationEmail")).andReturn(parameter);

		// The same instance is returned by the find expectation and expected by update, so the
		// service's setValue on it keeps both expectations consistent.
		parameter.setValue("newParameterValue");
		
		// Prepare mocked saved entity
		ParameterEntity savedParameter = new ParameterEntity(1, "payment.notificationEmail", "newParameterValue");

		// Prepare expectations
		EasyMock.expect(parameterDAO.update(parameter)).andReturn(savedParameter);

		// Execute test code
		PowerMock.replayAll();
		Assert.assertEquals(true, parameterService.updateParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "newParameterValue"));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testUpdateParameterValueForMissingParameter() {

		// Prepare expectations
		EasyMock.expect(parameterDAO.findParameterByParameterCode("payment.notificationEmail")).andReturn(null);

		// Execute test code
		PowerMock.replayAll();
		// No update expectation is recorded, so the test also fails if the service calls update
		// after find returns null.
		Assert.assertEquals(false, parameterService.updateParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "newParameterValue"));

		// Verify
		PowerMock.verifyAll();

	}

	@Test
	public void testUpdateParameterForNullParameterCode() {

		// Execute test code
		PowerMock.replayAll();
		// Mirrors the add case: a null code must return false with no DAO call.
		Assert.assertEquals(false, parameterService.updateParameter(null, "parameterValue"));

		// Verify
		PowerMock.verifyAll();

	}

}

/*
 * Exercises GatewayClientServiceImpl against mocked collaborators inherited from
 * GatewayClientServiceInternal, such as authUtils, the gateway client, session, version, lan
 * device and debuglog DAOs, gatewayDeviceConnection, activationCodeHandler, eventlogService,
 * connector and containerserverServiceFactory. Each test first records the calls the service is
 * expected to make and the values those mocks hand back. It then switches every mock to replay
 * with PowerMock.replayAll, calls one service method, asserts on the result and finishes with
 * PowerMock.verifyAll, which fails if a recorded call never happened. Across the tests, a non-null
 * GatewayDevice from gatewayDeviceConnection.findById is what makes a gateway count as connected
 * and what supplies its public IP, dates and version, while null means disconnected. Because
 * expectations only take effect after replayAll, every recording step in a test must come before
 * that call.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner together with PrepareForTest lets PowerMock intercept object construction inside
 * GatewayClientServiceImpl. The activation success test relies on this to turn `new Date()` into a
 * fixed value. The gatewayClientService instance and every mock field used below are not declared
 * in this class, so they come from GatewayClientServiceInternal.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ GatewayClientServiceImpl.class, Date.class, DigestUtils.class})
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

	
	// Worked case for listing: the current user id 1 selects three client entities. Clients 1 and
	// 3 have a live device, so they come back CONNECTED with the device's public IP. Client 2 gets
	// null from findById, so it comes back DISCONNECTED with no IP. The expected list is built in
	// the same order as the DAO list, because List equality compares element by element in order.
	@Test
	public void testFindAllGatewayClients() throws InvalidSessionException {
		// Calling a void method on a mock in record state registers it as one expected call, so
		// the listing must check the login exactly as recorded.
		authUtils.ensureLoggedIn();
		// The user id returned here is the key that the DAO expectation below is recorded with. If
		// the id changed, the DAO call would no longer match.
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		List<GatewayClientEntity> foundClientEntities = new ArrayList<GatewayClientEntity>();
		
		Date activationDate = Utils.constructDate(2011, 3, 25, 8, 44, 0);
		
		GatewayClientEntity clientEntity1 = TestDataUtils.prepareGatewaClientEntity(1, "01:00:00:00:04:05", "01:00:00:00:04:05", "01:00:00:00:04:05", activationDate, false);
		foundClientEntities.add(clientEntity1);
		Date connectedDate1 = Utils.constructDate(2011, 10, 26, 11, 58, 20);
		GatewayDevice gatewayDevice1 = buildGatewayDevice("01:00:00:00:04:05", "192.168.21.101", connectedDate1);
		// Each client's device is looked up by its mac. The returned device decides both the
		// status and the public IP placed on the matching GatewayClient.
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:05")).andReturn(gatewayDevice1);
		GatewayClientEntity clientEntity2 = TestDataUtils.prepareGatewaClientEntity(2, "01:00:00:00:04:06", "01:00:00:00:04:06", "01:00:00:00:04:06", activationDate, false);
		// A null device is the disconnected case. No IP is expected on client 2, which is why
		// client2 never gets setPublicIpAddress.
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:06")).andReturn(null);
		foundClientEntities.add(clientEntity2);
		GatewayClientEntity clientEntity3 = TestDataUtils.prepareGatewaClientEntity(3, "01:00:00:00:04:07", "01:00:00:00:04:07", "01:00:00:00:04:07", activationDate, false);
		Date connectedDate3 = Utils.constructDate(2011, 10, 26, 12, 1, 19);
		GatewayDevice gatewayDevice3 = buildGatewayDevice("01:00:00:00:04:07", "192.168.21.103", connectedDate3);
		EasyMock.expect(gatewayDeviceConnection.findById("01:00:00:00:04:07")).andReturn(gatewayDevice3);
		foundClientEntities.add(clientEntity3);
		// This DAO query is recorded after the per-device lookups but is presumably called first
		// by the service. That only works if these mocks do not enforce call order.
		EasyMock.expect(gatewayClientDAO.findGatewayClientsWithCorrectDevicesByUserId(1)).andReturn(foundClientEntities);

		List<GatewayClient> expectedClients = new ArrayList<GatewayClient>();
		GatewayClient client1 = TestDataUtils.prepareGatewaClient(1, "01:00:00:00:04:05", "01:00:00:00:04:05", "01:00:00:00:04:05", activationDate, false);
		// A connected client carries both the CONNECTED status and the device's IP. Leaving either
		// out would make the list comparison fail.
		client1.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		client1.setPublicIpAddress("192.168.21.101");
		expectedClients.add(client1);
		GatewayClient client2 = TestDataUtils.prepareGatewaClient(2, "01:00:00:00:04:06", "01:00:00:00:04:06", "01:00:00:00:04:06", activationDate, false);
		client2.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		expectedClients.add(client2);
		GatewayClient client3 = TestDataUtils.prepareGatewaClient(3, "01:00:00:00:04:07", "01:00:00:00:04:07", "01:00:00:00:04:07", activationDate, false);
		client3.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		client3.setPublicIpAddress("192.168.21.103");
		expectedClients.add(client3);
		
		PowerMock.replayAll();
		List<GatewayClient> response = gatewayClientService.getGatewayClients();
		// assertEquals on the lists relies on GatewayClient equality, so every field the service
		// fills in must also be set on the expected clients.
		Assert.assertEquals(expectedClients, response);
		PowerMock.verifyAll();
	}
	
	// Builds a device carrying only a mac, a public IP and a connected date, leaving every other
	// field at its default. That is enough for the tests that only need the connected path and the
	// IP copied onto a GatewayClient.
	private GatewayDevice buildGatewayDevice(String mac, String publicIpAddress, Date connectedDate) {
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setPublicIpAddress(publicIpAddress);
		gatewayDevice.setConnectedDate(connectedDate);
		return gatewayDevice;
	}
	
	// Worked trace of the failed-attempt counter across two bad codes. For "123", both reads of
	// the counter return null, so the service is expected to store 1. For "1234", both reads
	// return 1, so it is expected to store 2. Each attempt also logs an INCORRECTCODE activation
	// event and returns an INCORRECTCODE response.
	@Test
	public void testActivateGCInvalidCode() throws InvalidSessionException{
		authUtils.ensureLoggedIn();
		// Two service calls each check the login, so the expectation is widened to two calls.
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(activationCodeHandler.getMacAddress("123")).andReturn(null);
		// The counter key is read twice per attempt, so each of the two answers is widened with
		// times(2).
		EasyMock.expect(authUtils.getStoredData("unsuccessful_attempt_count")).andReturn(null);
		EasyMock.expectLastCall().times(2);
		// Storing 1 after a null read means an absent counter is treated as zero and then
		// incremented.
		authUtils.storeData("unsuccessful_attempt_count", 1);
		EasyMock.expect(activationCodeHandler.getMacAddress("1234")).andReturn(null);
		// EasyMock serves expectations with identical arguments in the order they were recorded.
		// So the two null answers are used up by the first attempt, and the second attempt sees 1.
		EasyMock.expect(authUtils.getStoredData("unsuccessful_attempt_count")).andReturn(1);
		EasyMock.expectLastCall().times(2);
		authUtils.storeData("unsuccessful_attempt_count", 2);
		// The event is recorded with a null mac and null IP, because an incorrect code resolves to
		// no mac. It is expected once per attempt.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, null, null, "INCORRECTCODE", null);
		EasyMock.expectLastCall().times(2);
		PowerMock.replayAll();
		ActivateGcResponse response1 = gatewayClientService.activeteGatewaClient("123");
		// A single expected response serves both attempts, since an INCORRECTCODE response carries
		// no client data.
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.INCORRECTCODE);
		Assert.assertEquals(expectedResponse, response1);
		ActivateGcResponse response2 = gatewayClientService.activeteGatewaClient("1234");
		Assert.assertEquals(expectedResponse, response2);
		PowerMock.verifyAll();
	}
	
	// An activation code resolving to a mac that already has a stored client yields
	// ALREADYACTIVATED. The existing client is returned in the response, enriched with its live
	// device status and IP.
	@Test
	public void testActiveteGcAlreadyActivated() throws InvalidSessionException{
		Date connectedDate = Utils.constructDate(2011, 10, 26, 12, 15, 4);
		Date disconnectedDate = Utils.constructDate(2011, 10, 26, 12, 18, 4);
		authUtils.ensureLoggedIn();
		// The activation code handler turns the code into a mac. That mac is then used both as the
		// serial-number key and as the device id.
		EasyMock.expect(activationCodeHandler.getMacAddress("bef7-s6gr-xnew")).andReturn("00:1A:B6:00:0B:B5");
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		foundGatewayClient.setConnectedDate(connectedDate);
		foundGatewayClient.setDisconnectedDate(disconnectedDate);
		EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:1A:B6:00:0B:B5")).andReturn(foundGatewayClient);
		// Unlike the invalid-code case, the event here names the mac, because the code did
		// resolve. The IP argument is still null.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:1A:B6:00:0B:B5", null, "ALREADYACTIVATED", null);
		GatewayDevice gatewayDevice =buildGatewayDevice("00:1A:B6:00:0B:B5", "192.168.21.121", connectedDate);
		// The device is looked up after the stored client is found. This lookup supplies CONNECTED
		// and the public IP expected in the response.
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(gatewayDevice);
		PowerMock.replayAll();
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("bef7-s6gr-xnew");	
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		gatewayClient.setPublicIpAddress("192.168.21.121");
		gatewayClient.setConnectedDate(connectedDate);
		gatewayClient.setDisconnectedDate(disconnectedDate);
		// The expected client is the default test client plus the stored connected and
		// disconnected dates and the live status and IP. Response equality therefore checks that
		// these dates pass through unchanged.
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ALREADYACTIVATED, gatewayClient);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
	
	// With no stored client and no live device for the resolved mac, the service is expected to
	// return NOTCONNECTED with a null client. The event records the mac with no IP.
	@Test
	public void testActiveteGcNotConnected() throws InvalidSessionException{
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("aabs-d8tH-Akex")).andReturn("00:02:D1:F9:D9:A2");
		EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:02:D1:F9:D9:A2")).andReturn(null);
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:F9:D9:A2")).andReturn(null);
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:02:D1:F9:D9:A2", null, "NOTCONNECTED", null);
		PowerMock.replayAll();
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("aabs-d8tH-Akex");
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.NOTCONNECTED, null);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
	
	// The status query is expected to check the login twice and look the device up twice, so both
	// expectations carry times(2). The stored client found by id supplies the dates. The live
	// device supplies CONNECTED and the IP, giving an OK status response.
	@Test
	public void testGetGatewayClientStatusSuccessful() throws InvalidSessionException{
		Date connectedDate = Utils.constructDate(2011, 10, 26, 12, 15, 4);
		Date disconnectedDate = Utils.constructDate(2011, 10, 26, 12, 18, 4);
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		foundGatewayClient.setConnectedDate(connectedDate);
		foundGatewayClient.setDisconnectedDate(disconnectedDate);
		foundGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		// The client is fetched by id 1 with a false flag. The current user id 1 recorded above is
		// also consumed during this query.
		EasyMock.expect(gatewayClientDAO.findGatewayClientById(1, false)).andReturn(foundGatewayClient);
		GatewayDevice gatewayDevice =buildGatewayDevice("00:1A:B6:00:0B:B5", "192.168.21.121", connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(gatewayDevice).times(2);
		PowerMock.replayAll();
		GCStatusResponse response = gatewayClientService.getGatewayClientStatus(1);
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		gatewayClient.setPublicIpAddress("192.168.21.121");
		gatewayClient.setConnectedDate(connectedDate);
		gatewayClient.setDisconnectedDate(disconnectedDate);
		// OK pairs with a client showing live status, IP and both stored dates. This is the
		// combined view the service is expected to build.
		GCStatusResponse expectedResponse = new GCStatusResponse(GCStatusResponse.GCStatus.OK, gatewayClient);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
	
	// Same flow as the successful status query, but both device lookups return null. The response
	// becomes NOTCONNECTED, and its client is DISCONNECTED with no IP or dates, because the
	// default test entity here was given none.
	@Test
	public void testGetGatewayClientStatusFailed() throws InvalidSessionException{
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		foundGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall().times(2);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(gatewayClientDAO.findGatewayClientById(1, false)).andReturn(foundGatewayClient);
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(null).times(2);
		PowerMock.replayAll();
		GCStatusResponse response = gatewayClientService.getGatewayClientStatus(1);
		GatewayClient gatewayClient = TestDataUtils.prepareGatewaClient();
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		GCStatusResponse expectedResponse = new GCStatusResponse(GCStatusResponse.GCStatus.NOTCONNECTED, gatewayClient);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
	
	
	// Worked activation of a new gateway. The code resolves to a mac with no stored client, and
	// the device is live with type 16 and IP "ipAddress". The service is expected to save a new
	// client owned by the current user. It then logs a SUCCESS event with that IP, registers the
	// mac on the connector with true, and returns SUCCESS with the saved client.
	@Test
	public void testActiveGcSuccess() throws Exception {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("aabs-d8tH-Akex")).andReturn("00:02:D1:F9:D9:A2");
		EasyMock.expect(gatewayClientDAO.findGatewayClientBySerialNumber("00:02:D1:F9:D9:A2")).andReturn(null);
		GatewayDevice gatewayDevice = buildGatewayDevice("00:02:D1:F9:D9:A2", "ipAddress", null);
		// The device type is set on the device so the test can check it is copied onto the new
		// entity passed to saveGatewayClient.
		gatewayDevice.setDeviceType(16);
		// The device is looked up twice during activation, so the expectation is widened to two
		// calls.
		EasyMock.expect(gatewayDeviceConnection.findById("00:02:D1:F9:D9:A2")).andReturn(gatewayDevice).times(2);
		Utils.constructDate(2011, 10, 26, 12, 25, 51);
		Date acitvationDate = Utils.constructDate(2011, 5, 26, 10, 11, 23);
		// newGatewayClient is the exact argument saveGatewayClient must receive. It has no id yet;
		// serial number, mac and name all equal the mac; it is not deleted; and it carries the
		// intercepted activation date, the current user and the device type. Entity equality
		// decides whether the save expectation matches.
		GatewayClientEntity newGatewayClient = new GatewayClientEntity();
		newGatewayClient.setGatewayClientId(null);
		newGatewayClient.setSerialNumber("00:02:D1:F9:D9:A2");
		newGatewayClient.setMac("00:02:D1:F9:D9:A2");
		newGatewayClient.setName("00:02:D1:F9:D9:A2");
		newGatewayClient.setDeleted(false);
		newGatewayClient.setActivationDate(acitvationDate);
		newGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		newGatewayClient.setDeviceType(16);
		// The owner of the new client comes from getCurrentUser. The returned entity is built the
		// same way as the one placed on newGatewayClient, so the two compare equal.
		EasyMock.expect(authUtils.getCurrentUser()).andReturn(TestDataUtils.prepareUserEntity());
		// The DAO's saved copy differs from the input mainly by id 1. The service is expected to
		// build its response from this returned copy.
		GatewayClientEntity savedGatewayClient = new GatewayClientEntity();
		savedGatewayClient.setGatewayClientId(1);
		savedGatewayClient.setSerialNumber("00:02:D1:F9:D9:A2");
		savedGatewayClient.setMac("00:02:D1:F9:D9:A2");
		savedGatewayClient.setName("00:02:D1:F9:D9:A2");
		savedGatewayClient.setDeleted(false);
		savedGatewayClient.setActivationDate(new Date());
		savedGatewayClient.setUser(TestDataUtils.prepareUserEntity());
		savedGatewayClient.setDeviceType(16);
		// After replay, `new Date()` inside GatewayClientServiceImpl returns acitvationDate, so
		// the entity the service builds has a predictable activation date. Without this, the date
		// would be the current time, and the save expectation built with acitvationDate would not
		// match.
		PowerMock.expectNew(Date.class).andReturn(acitvationDate);
	
		EasyMock.expect(gatewayClientDAO.saveGatewayClient(newGatewayClient)).andReturn(savedGatewayClient);
		// The SUCCESS event carries the device's public IP. This shows the IP is read from the
		// live device rather than from the stored client.
		eventlogService.registerEventlog(GCEventType.ACTIVATE, "00:02:D1:F9:D9:A2", "ipAddress", "SUCCESS", null);
		// Registering the new mac with true is expected as the final step. The stub returns null.
		EasyMock.expect(connector.setRegistered("00:02:D1:F9:D9:A2", true)).andReturn(null);
		
		PowerMock.replayAll();
		ActivateGcResponse response = gatewayClientService.activeteGatewaClient("aabs-d8tH-Akex");
		GatewayClient client = new GatewayClient();
		client.setGatewayClientId(1);
		client.setMac("00:02:D1:F9:D9:A2");
		client.setName("00:02:D1:F9:D9:A2");	
		client.setSerialNumber("00:02:D1:F9:D9:A2");
		client.setActivationDate(acitvationDate);
		
		
		ActivateGcResponse expectedResponse = new ActivateGcResponse(ActivateGcResponse.ActivateStatus.SUCCESS, client);
		PowerMock.verifyAll();
		
		// The custom comparison is used instead of assertEquals. It checks only the status and the
		// client's name and serial number, so id, mac and activation date differences in the
		// response are not detected here.
		Assert.assertTrue(equalsActivateGcResponse(expectedResponse, response));
	}
	
	// Null-safe response comparison. Identical or both-null references are equal, and one null is
	// unequal. Otherwise the status fields must match, with null equal only to null, and the
	// clients are compared by equalsGcResponse. Example: two SUCCESS responses whose clients share
	// name and serial number count as equal even if their ids differ.
	private boolean equalsActivateGcResponse(ActivateGcResponse resp1, ActivateGcResponse resp2) {
		if(resp1 == resp2) return true;
		if(resp1 == null || resp2 == null) return false;
		if(resp1.status == null) {
			if(resp2.status != null) return false;
		} else {
			if(!resp1.status.equals(resp2.status)) return false;
		}
		if(!equalsGcResponse(resp1.gatewayClient, resp2.gatewayClient)) return false;
		return true;
	}
	
	// Compares two clients by name and serial number only, each null-safe, so that null matches
	// only null. Any other field, such as status or dates, is ignored. Both clients being null
	// counts as equal, and exactly one null counts as unequal.
	private boolean equalsGcResponse(GatewayClient client1, GatewayClient client2) {
		if(client1 == client2) return true;
		if(client1 == null || client2 == null) return false;
		
		if(client1.getName() == null) {
			if(client2.getName() != null) return false;
		} else {
			if(!client1.getName().equals(client2.getName())) return false;
		}
		
		if(client1.getSerialNumber() == null) {
			if(client2.getSerialNumber() != null) return false;
		} else {
			if(!client1.getSerialNumber().equals(client2.getSerialNumber())) return false;
		}
		
		return true;
	}

	// Removal of client 1 for user 1. The stored client is loaded by id and user id with the flag
	// true, then saved back through updateGatewayClient as a deleted entity. Its mac is
	// unregistered on the connector with false, and the result is RemoveStatus.OK.
	@Test
	public void testRemoveGatewayClient() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expectLastCall();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		Set<LanDeviceEntity> lanDevices = new HashSet<LanDeviceEntity>();
		lanDevices.add(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		foundGatewayClient.setLanDevices(lanDevices);
		// The lookup is scoped to the current user's id, which the recorded getCurrentUserId call
		// supplies.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByIdAndUserId(1, 1, true)).andReturn(foundGatewayClient);
		GatewayClientEntity deletedGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		Set<LanDeviceEntity> deletedLanDevices = new HashSet<LanDeviceEntity>();
		lanDevices.add(TestDataUtils.prepareLanDeviceEntity(false, false, false));
		deletedGatewayClient.setLanDevices(deletedLanDevices);
		// The deleted flag is the change the update expectation relies on. The argument the
		// service passes must equal this entity for the expectation to match.
		deletedGatewayClient.setDeleted(true);
		for(LanDeviceEntity device : deletedGatewayClient.getLanDevices()) {
			device.setDeleted(true);
		}
		
		EasyMock.expect(gatewayClientDAO.updateGatewayClient(deletedGatewayClient)).andReturn(deletedGatewayClient);
		// The mac is read from the found entity, so this expectation follows whatever mac the
		// default test entity carries.
		EasyMock.expect(connector.setRegistered(foundGatewayClient.getMac(), false)).andReturn(null);
		
		PowerMock.replayAll();
		RemoveResponse response = gatewayClientService.removeGatewayClient(1);
		RemoveResponse expectedResponse = new RemoveResponse(RemoveResponse.RemoveStatus.OK);
		PowerMock.verifyAll();
		Assert.assertEquals(expectedResponse, response);
	}
	
	// The DAO count comes back as the long 3 (the `3l` literal) and the service returns it as an
	// Integer. The assertion uses Integer.valueOf(3) because an Integer never equals a Long of the
	// same value.
	@Test
	public void testGetGCCount() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		EasyMock.expect(gatewayClientDAO.countGatewayClientsForUserId(1)).andReturn(3l);
		PowerMock.replayAll();
		Assert.assertEquals(Integer.valueOf(3), gatewayClientService.getGCCount());
		PowerMock.verifyAll();
	}
	
	// Three malformed macs are rejected with a null result: null, a string with a trailing extra
	// colon (18 characters), and one with a missing digit (16 characters). The well-formed example
	// elsewhere is six two-digit pairs, 17 characters long. The admin role is still checked on
	// each call, hence times(3), and no device lookup is recorded.
	@Test
	public void testGetGatewayClientBasicInfoFailureInvalidMac() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expectLastCall().times(3);
		PowerMock.replayAll();
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo(null));
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00:"));
		Assert.assertEquals(null, gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:0"));
		PowerMock.verifyAll();
	}
	
	// A valid mac with no live device yields a GatewayClient whose only set field is DISCONNECTED.
	// The expected object is a fresh GatewayClient with just that status.
	@Test
	public void testGetGatewayClientBasicInfoWhenDeviceDisconnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00")).andReturn(null);
		PowerMock.replayAll();
		GatewayClient expectedResponse = new GatewayClient();
		expectedResponse.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		GatewayClient response = gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	// A live device yields a GatewayClient holding exactly its status, connected date, public IP
	// and mac. No DAO call is recorded, so this info comes only from the device connection.
	@Test
	public void testGetGatewayClientBasicInfoWhenDeviceConnected() throws Exception {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		String mac = "00:00:00:00:00:00";
		String publicIp = "0.0.0.0";
		Date connectedDate = Utils.constructDate(2011, 6, 15, 7, 14, 15);
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setPublicIpAddress(publicIp);
		gatewayDevice.setConnectedDate(connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00")).andReturn(gatewayDevice);
		PowerMock.replayAll();
		GatewayClient expectedResponse = new GatewayClient();
		expectedResponse.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
		expectedResponse.setConnectedDate(connectedDate);
		expectedResponse.setPublicIpAddress(publicIp);
		expectedResponse.setMac(mac);
		GatewayClient response = gatewayClientService.getGatewayClientBasicInfo("00:00:00:00:00:00");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	// send rejects the same three malformed macs with FAILED_INVALIDMACADDRESS. The admin role is
	// checked once per call, and no device or HTTP client is touched.
	@Test
	public void testSendFailureInvalidMac() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expectLastCall().times(3);
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		Assert.assertEquals(expectedResponse, gatewayClientService.send(null, ""));
		Assert.assertEquals(expectedResponse, gatewayClientService.send("00:00:00:00:00:00:", ""));
		Assert.assertEquals(expectedResponse, gatewayClientService.send("00:00:00:00:00:0", ""));
		PowerMock.verifyAll();
	}
	
	// A well-formed mac without a live device stops send with FAILED_GCDISCONNECTED, before any
	// HTTP client is requested from the factory.
	@Test
	public void testSendFailureDeviceDissconnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00")).andReturn(null);
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		GatewayClientResponse response = gatewayClientService.send("00:00:00:00:00:00", "");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	// With a live device and an empty URL string, send is expected to obtain the HTTP client and
	// set its TCP_PROXY connection type first. It then returns FAILED_MALFORMEDURL, since `new
	// URL("")` throws MalformedURLException for lack of a protocol. No get call is recorded.
	@Test
	public void testSendFailureMalformedUrl() throws InvalidSessionException, MalformedURLException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		String mac = "00:00:00:00:00:00";
		String publicIp = "0.0.0.0";
		Date connectedDate = Utils.constructDate(2011, 6, 15, 7, 14, 15);
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setPublicIpAddress(publicIp);
		gatewayDevice.setConnectedDate(connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		// The HTTP client mock is created through PowerMock, so replayAll and verifyAll cover it
		// together with the inherited mocks.
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		EasyMock.expect(containerserverServiceFactory.getHttpClientService()).andReturn(httpClientService);
		// Setting the connection type is a void call, so invoking it here records it as an
		// expected call. send must configure the client this way before using it.
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY); 
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
		GatewayClientResponse response = gatewayClientService.send(mac, "");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	@Test
	public void testSendSuccecfully() throws InvalidSessionException, MalformedURLException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		String mac = "00:00:00:00:00:00";
		String publicIp = "0.0.0.0";
		Date connectedDate = Utils.constructDate(2011, 6, 15, 7, 14, 15);
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setPublicIpAddress(publicIp);
		gatewayDevice.setConnectedDate(connectedDate);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
		EasyMock.expect(containerserverServiceFactory.getHttpClientService()).andReturn(httpClientService);
		httpClientService.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY); 
		HTTPClientServiceResult clientServiceResponse = new HTTPClientServiceResult();
		clientServiceResponse.setResult(HTTPClientServiceResult.Result.OK);
		clientServiceResponse.setBody("test response".getBytes());
		// The expectation matches on a URL equal to the one parsed from the string given to send,
		// so the service must pass the mac and URL unchanged.
		EasyMock.expect(httpClientService.get("00:00:00:00:00:00", new URL("http://192.168.1.2/test"))).andReturn(clientServiceResponse);
				
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.OK, "test response");
		GatewayClientResponse response = gatewayClientService.send("00:00:00:00:00:00", "http://192.168.1.2/test");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}
	
	// The mac lookup by id records no login or role check. It is expected to read the client by id
	// 1 with the false flag and return that entity's mac.
	@Test
	public void testGetGatewayClientMACById() throws InvalidSessionException {
		GatewayClientEntity foundGatewayClient = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findGatewayClientById(1, false)).andReturn(foundGatewayClient);
		PowerMock.replayAll();
		String mac = gatewayClientService.getGatewayClientMACById(1);
		Assert.assertEquals(foundGatewayClient.getMac(), mac);
		PowerMock.verifyAll();
	}
	
	// Worked mapping of numeric log levels to names as the service stores debuglogs for a known
	// mac. The levels map as 0 FATAL, 100 ALERT, 200 CRIT, 300 ERROR, 400 WARN, 500 NOTICE, 600
	// INFO, 700 DEBUG, 800 TRACE, 900 NOTSET and 1000 UNKNOWN. The off-grid value 111 and a null
	// level both give a null name. Each log must become one createDebuglogWithTransaction call.
	@Test
	public void testReceivedLogsSuccessfly() throws JsonParseException,
			JsonMappingException, IOException {
		String mac = "00:1A:B6:00:0B:B5";
		String logs = "[{'loggerName':\t'gdt','logLevel':\t'WARN','message':\t'error while reading from UDP socket on video recording tunnel','timestamp':\t1319022180,'file':\t'../bsdsockets/mt.c','line':\t35}]";
		logs = logs.replace("'", "\"");
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setUser(TestDataUtils.prepareUserEntity());
		// The client is resolved from the mac before any log is stored. The mac also appears on
		// every expected entity.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		// The thirteen inputs differ in file, line, logger, level, message, ndc and thread. They
		// all share the same timestamp field, so every expected entity carries the same Date.
		List<Debuglog> debuglogs = new ArrayList<Debuglog>();
		debuglogs.add(TestDataUtils.createDebuglog("file1", 1, "loggerName1",
				0, "message1", "ndc1", "thread1", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file2", 2, "loggerName2",
				100, "message2", "ndc2", "thread2", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file3", 3, "loggerName3",
				200, "message3", "ndc3", "thread3", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file4", 4, "loggerName4",
				300, "message4", "ndc4", "thread4", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file5", 5, "loggerName5",
				400, "message5", "ndc5", "thread5", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file6", 6, "loggerName6",
				500, "message6", "ndc6", "thread6", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file7", 7, "loggerName7",
				600, "message7", "ndc7", "thread7", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file8", 8, "loggerName8",
				700, "message8", "ndc8", "thread8", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file9", 9, "loggerName9",
				800, "message9", "ndc9", "thread9", 1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file10", 10,
				"loggerName10", 900, "message10", "ndc10", "thread10",
				1319024245, 192576));
		debuglogs.add(TestDataUtils.createDebuglog("file11", 11,
				"loggerName11", 1000, "message11", "ndc11", "thread11",
				1319024245, 192576));
		// A level of 111 lies between the listed steps and is expected to produce a null level
		// name rather than the nearest one.
		debuglogs.add(TestDataUtils.createDebuglog("file12", 12,
				"loggerName12", 111, "message12", "ndc12", "thread12",
				1319024245, 192576));

		// A null level is expected to be stored with a null level name, without failing.
		debuglogs.add(TestDataUtils.createDebuglog("file13", 13,
				"loggerName13", null, "message13", "ndc13", "thread13",
				1319024245, 192576));

		

		// Every expected entity carries this Date, derived from the shared timestamp field of the
		// inputs.
		Date timestamp = Utils.constructDate(2011, 10, 19, 13, 37, 25);
		
		// The expected entity lists file, line, logger, level name, message, ndc, thread and
		// timestamp, followed by null, "test" and the mac.
		DebuglogEntity entity1 = TestDataUtils.createDebuglogEntity(
				"file1", 1, "loggerName1", "FATAL", "message1",
				"ndc1", "thread1", timestamp, null, "test", mac);
		// Every expectation uses a capture matcher that accepts any entity. EasyMock therefore
		// uses them in record order: the first stored log fills captureEntity1, the second fills
		// captureEntity2, and so on. Reordering the inputs or these expectations would pair the
		// wrong entities.
		Capture<DebuglogEntity> captureEntity1 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity1))).andReturn(entity1);

		// Level 100 is expected to map to ALERT.
		DebuglogEntity entity2 = TestDataUtils.createDebuglogEntity(
				"file2", 2, "loggerName2", "ALERT", "message2", "ndc2",
				"thread2", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity2 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity2))).andReturn(entity2);

		DebuglogEntity entity3 = TestDataUtils.createDebuglogEntity(
				"file3", 3, "loggerName3", "CRIT", "message3", "ndc3",
				"thread3", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity3 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity3))).andReturn(entity3);

		// Level 300 is expected to map to ERROR.
		DebuglogEntity entity4 = TestDataUtils.createDebuglogEntity(
				"file4", 4, "loggerName4", "ERROR", "message4", "ndc4",
				"thread4", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity4 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity4))).andReturn(entity4);

		DebuglogEntity entity5 = TestDataUtils.createDebuglogEntity(
				"file5", 5, "loggerName5", "WARN", "message5", "ndc5",
				"thread5", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity5 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity5))).andReturn(entity5);

		DebuglogEntity entity6 = TestDataUtils.createDebuglogEntity(
				"file6", 6, "loggerName6", "NOTICE", "message6", "ndc6",
				"thread6", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity6 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity6))).andReturn(entity6);

		DebuglogEntity entity7 = TestDataUtils.createDebuglogEntity(
				"file7", 7, "loggerName7", "INFO", "message7", "ndc7",
				"thread7", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity7 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity7))).andReturn(entity7);

		DebuglogEntity entity8 = TestDataUtils.createDebuglogEntity(
				"file8", 8, "loggerName8", "DEBUG", "message8", "ndc8",
				"thread8", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity8 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity8))).andReturn(entity8);

		DebuglogEntity entity9 = TestDataUtils.createDebuglogEntity(
				"file9", 9, "loggerName9", "TRACE", "message9", "ndc9",
				"thread9", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity9 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity9))).andReturn(entity9);

		// Level 900 is expected to map to NOTSET.
		DebuglogEntity entity10 = TestDataUtils.createDebuglogEntity(
				"file10", 10, "loggerName10", "NOTSET", "message10",
				"ndc10", "thread10", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity10 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity10))).andReturn(entity10);

		// Level 1000, the top of the scale, is expected to map to UNKNOWN.
		DebuglogEntity entity11 = TestDataUtils.createDebuglogEntity(
				"file11", 11, "loggerName11", "UNKNOWN", "message11",
				"ndc11", "thread11", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity11 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity11))).andReturn(entity11);

		// The input with level 111 is expected to be stored with a null level name.
		DebuglogEntity entity12 = TestDataUtils.createDebuglogEntity(
				"file12", 12, "loggerName12", null, "message12", "ndc12",
				"thread12", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity12 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity12))).andReturn(entity12);

		DebuglogEntity entity13 = TestDataUtils.createDebuglogEntity(
				"file13", 13, "loggerName13", null, "message13", "ndc13",
				"thread13", timestamp, null, "test", mac);
		Capture<DebuglogEntity> captureEntity13 = Capture.newInstance();
		EasyMock.expect(
				debuglogDAO.createDebuglogWithTransaction(EasyMock
						.capture(captureEntity13))).andReturn(entity13);
		PowerMock.replayAll();
		// processLogs takes the parsed list directly. The returned mock entities are not asserted;
		// only the captured arguments are.
		gatewayClientService.processLogs(mac, debuglogs);
		// Each captured argument is checked against its expected entity by
		// Utils.verifyDebullogEnity, one pair per log in input order.
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity1, entity1));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity2, entity2));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity3, entity3));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity4, entity4));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity5, entity5));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity6, entity6));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity7, entity7));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity8, entity8));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity9, entity9));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity10, entity10));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity11, entity11));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity12, entity12));
		Assert.assertTrue(Utils.verifyDebullogEnity(captureEntity13, entity13));
		PowerMock.verifyAll();
	}
	
	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testReceivedLogsEmptyNullAddress() throws JsonParseException,
			JsonMappingException, IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientServiceImpl is not applicable for the arguments (String, String)\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testReceivedLogsEmptyMacAddress() throws JsonParseException,
			JsonMappingException, IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientServiceImpl is not applicable for the arguments (String, String)\n");
	}

	// No expectations are recorded. The test checks that processLogs handles a null list for a
	// valid mac without requiring any collaborator call.
	@Test
	public void testReceivedLogsNullLogs() throws JsonParseException,
			JsonMappingException, IOException {
		PowerMock.replayAll();
		gatewayClientService.processLogs("00:1A:B6:00:0B:B5", null);
		PowerMock.verifyAll();
	}

	@Test
	public void testReceivedLogsEmptyLogs() throws JsonParseException,
			JsonMappingException, IOException {
		PowerMock.replayAll();
		gatewayClientService.processLogs("00:1A:B6:00:0B:B5", null);
		PowerMock.verifyAll();
	}
	
	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testReceivedLogsNotFoundGatewayClient() throws JsonParseException,
			JsonMappingException, IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientServiceImpl is not applicable for the arguments (String, String)\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testReceivedLogsNullDebuglogs() throws JsonParseException,
			JsonMappingException, IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientServiceImpl is not applicable for the arguments (String, String)\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testReceivedLogsEmptyDebuglogs() throws JsonParseException,
			JsonMappingException, IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method processLogs(String, List<Debuglog>) in the type GatewayClientServiceImpl is not applicable for the arguments (String, String)\n");
	}
	
	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testConfigureLogsSuccessfuly()
			throws InvalidSessionException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n\tLoggerConfiguratinStatus cannot be resolved to a variable\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testConfigureLogsFailureNoAnswer()
			throws InvalidSessionException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n\tLoggerConfiguratinStatus cannot be resolved to a variable\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testConfigureLogsFailureNullResponse()
			throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	// A null client id makes configureLogs return FAILED_INVALIDID right after the admin role
	// check. No DAO call is recorded.
	@Test
	public void testConfigureLogsEmptyGcId()
			throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		PowerMock.replayAll();
		
		ConfigureLoggerStatus response = gatewayClientService.configureLogs(null,
				"logsConfiguration");

		Assert.assertEquals(ConfigureLoggerStatus.FAILED_INVALIDID,
				response);
		PowerMock.verifyAll();

	}

	// When no non-deleted client exists for id 1, configureLogs returns FAILED_GCNOTFOUND and
	// makes no device lookup.
	@Test
	public void testConfigureLogsNotFoundGC()
			throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
				.andReturn(null);

		PowerMock.replayAll();
		ConfigureLoggerStatus response = gatewayClientService.configureLogs(1,
				"logsConfiguration");

		Assert.assertEquals(ConfigureLoggerStatus.FAILED_GCNOTFOUND,
				response);
		PowerMock.verifyAll();

	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testConfigureLogsSendConfFailure()
			throws InvalidSessionException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n\tLoggerConfiguratinStatus cannot be resolved to a variable\n");
	}

	// A stored client without a live device gives FAILED_GCNOTCONNECTED. The device is looked up
	// by the stored client's mac, so the literal mac here must equal the mac of the default test
	// entity for the expectation to match.
	@Test
	public void testConfigureLogsFailureGatewayClientDisconnected()
			throws InvalidSessionException {
		String mac = "00:1A:B6:00:0B:B5";

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		GatewayClientEntity gatewayClientEntity = TestDataUtils.prepareGatewaClientEntity();
		EasyMock.expect(gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(1))
				.andReturn(gatewayClientEntity);

		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);

		PowerMock.replayAll();
		ConfigureLoggerStatus expectResponse = gatewayClientService.configureLogs(1,
				"logsConfiguration");

		Assert.assertEquals(ConfigureLoggerStatus.FAILED_GCNOTCONNECTED,
				expectResponse);
		PowerMock.verifyAll();

	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPConnectedNotInDatabase() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method setUpForwarding(String) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPConnectedInDatabasePort0() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnpApp cannot be resolved\n\tupnp_port_pool_begin cannot be resolved or is not a field\n\tThe method setUpForwarding(String) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPConnectedInDatabasePortNot0() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnpApp cannot be resolved\n\tupnp_port_pool_begin cannot be resolved or is not a field\n\tThe method setUpForwarding(String) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorks() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorksWithSuccessfulRegisterUpnpAddressWithNullDomainRecordId() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorksWithFailureRegisterUpnpAddressWithNullDomainRecordId() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorksWithSuccessfulRegisterUpnpAddressWithNotNullDomainRecordIdAnfWithFoundDomeainRecordAndWithAdressChanged() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorksWithSuccessfulRegisterUpnpAddressWithNotNullDomainRecordIdAnfWithNotFoundDomeainRecordAndWithAdressChanged() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusWorksWithoutAddressChanged() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n\tupnp_port cannot be resolved or is not a field\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorkingMinus1() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorkingZeroEndOfPool() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnp_port cannot be resolved or is not a field\n\tupnp_port_pool_end cannot be resolved or is not a field\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorkingZeroInPool() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnp_port cannot be resolved or is not a field\n\tupnp_port_pool_begin cannot be resolved or is not a field\n\tupnpApp cannot be resolved\n\tupnp_port cannot be resolved or is not a field\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorkingZeroInPoolOld() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnp_port cannot be resolved or is not a field\n\tupnp_port_pool_begin cannot be resolved or is not a field\n\tupnp_old_port cannot be resolved or is not a field\n\tupnpApp cannot be resolved\n\tupnp_port cannot be resolved or is not a field\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorking718InPool() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tupnp_port cannot be resolved or is not a field\n\tupnp_port_pool_begin cannot be resolved or is not a field\n\tupnpApp cannot be resolved\n\tupnp_port cannot be resolved or is not a field\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUPnPforwardingStatusNotWorkingOtherError() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int, int, byte) is undefined\n\tThe method forwardingStatus(String, String, int, boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateGatewayClientsSuccessfully() throws InvalidSessionException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor GatewayDevice(String, null, null) is undefined\n\tThe constructor GatewayDevice(String, null, null) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateGatewayClientsWithVersionNullAndBuildNoNullSuccessfully() throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, null, null) is undefined\n");
	}

	// Shared body for version-parsing failures, invoked by the tests below rather than run by
	// itself. Only the admin role check is recorded, and updateGatewayClients must return null for
	// the given version without touching any DAO.
	public void testUpdateGatewayClientsFailure(String version) throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		PowerMock.replayAll();

		Assert.assertEquals(null, gatewayClientService.updateGatewayClients(version, 5));
		PowerMock.verifyAll();
	}

	@Test
	public void testUpdateGatewayClientsFailureNullVersion() throws InvalidSessionException {
		testUpdateGatewayClientsFailure(null);
	}

	@Test
	public void testUpdateGatewayClientsFailureEmptyVersion() throws InvalidSessionException {
		testUpdateGatewayClientsFailure(null);
	}

	// "2 3)" has a closing parenthesis with no opening one and is expected to be rejected.
	@Test
	public void testUpdateGatewayClientsFailureMissingVersionOpeningParenthesis() throws InvalidSessionException {
		testUpdateGatewayClientsFailure("2 3)");
	}

	// "2 (3" opens a parenthesis that is never closed and is expected to be rejected.
	@Test
	public void testUpdateGatewayClientsFailureMissingVersionClosingParenthesis() throws InvalidSessionException {
		testUpdateGatewayClientsFailure("2 (3");
	}

	private GatewayClientEntity prepareGatewayClientEntity(Integer gatewayClientId, String mac, String name) {
		GatewayClientEntity client = new GatewayClientEntity();
		client.setGatewayClientId(gatewayClientId);
		client.setMac(mac);
		client.setName(name);
		client.setSerialNumber(mac);
		client.setDeleted(false);

		return client;
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingDisabled() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe method updateForwardingState() is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingStateNull() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe method getAllDevices() is undefined for the type GatewayDeviceConnectionService\n\tThe method updateForwardingState() is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingStateNotUsable() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe constructor GatewayDevice(String, String, String) is undefined\n\tupnp_not_usable cannot be resolved or is not a field\n\tThe method getAllDevices() is undefined for the type GatewayDeviceConnectionService\n\tThe method updateForwardingState() is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingStateUsableNoTimeout() {
		throw new Error("Unresolved compilation problems: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n\tThe constructor GatewayDevice(String, String, String) is undefined\n\tupnp_not_usable cannot be resolved or is not a field\n\tupnp_last_check cannot be resolved or is not a field\n\tThe method getAllDevices() is undefined for the type GatewayDeviceConnectionService\n\tThe method updateForwardingState() is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingStateUsableTimeoutWorks() {
		throw new Error("Unresolved compilation problem: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateForwardingStateUsableTimeoutNotWorking() {
		throw new Error("Unresolved compilation problem: \n\tThe method setUpnpEnabled(boolean) is undefined for the type GatewayClientServiceImpl\n");
	}

	// The per-version summary from the DAO is returned as is. Three versions with counts 1, 2 and
	// 3 come back in an equal map.
	@Test
	public void testGetGCSummarySomeValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		Map<String, Integer> summary = new HashMap<String, Integer>();
		summary.put("ver1", 1);
		summary.put("ver2", 2);
		summary.put("ver3", 3);
		EasyMock.expect(gatewayClientDAO.countGatewayClientsForEachVersion())
		.andReturn(summary);

		PowerMock.replayAll();
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		Assert.assertEquals(summary, response);
		PowerMock.verifyAll();

	}

	// An empty summary from the DAO passes through as an empty map rather than null.
	@Test
	public void testGetGCSummaryNoneValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		Map<String, Integer> summary = new HashMap<String, Integer>();
		EasyMock.expect(gatewayClientDAO.countGatewayClientsForEachVersion())
		.andReturn(summary);

		PowerMock.replayAll();
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		Assert.assertEquals(summary, response);
		PowerMock.verifyAll();

	}

	// A null summary from the DAO passes through as null, with no substitution of an empty map.
	@Test
	public void testGetGCSummaryNullValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		EasyMock.expect(gatewayClientDAO.countGatewayClientsForEachVersion())
		.andReturn(null);

		PowerMock.replayAll();
		Map<String, Integer> response = gatewayClientService.getGCSummary();
		Assert.assertEquals(null, response);
		PowerMock.verifyAll();

	}

	// Clients for version "ver1" are returned as the DAO lists them. Three GcMacId entries must
	// come back in an equal list.
	@Test
	public void testGetGatewayClientsByVerionSomeValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		List<GcMacId> gcs = new ArrayList<GcMacId>();
		gcs.add(new GcMacId("11:11:11:11:11:11",1));
		gcs.add(new GcMacId("22:22:22:22:22:22",2));
		gcs.add(new GcMacId("33:33:33:33:33:33",3));
		EasyMock.expect(gatewayClientDAO.getGatewayClientsForVersion("ver1"))
		.andReturn(gcs);
		
		PowerMock.replayAll();
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		Assert.assertEquals(gcs, response);
		PowerMock.verifyAll();

	}

	// An empty client list for the version passes through unchanged.
	@Test
	public void testGetGatewayClientsByVerionNoneValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		List<GcMacId> gcs = new ArrayList<GcMacId>();
		EasyMock.expect(gatewayClientDAO.getGatewayClientsForVersion("ver1"))
		.andReturn(gcs);
		
		PowerMock.replayAll();
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		Assert.assertEquals(gcs, response);

		PowerMock.verifyAll();

	}

	// A null list from the DAO is returned as null.
	@Test
	public void testGetGatewayClientsByVerionNullValues() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		EasyMock.expect(gatewayClientDAO.getGatewayClientsForVersion("ver1"))
		.andReturn(null);
		
		PowerMock.replayAll();
		List<GcMacId> response = gatewayClientService.getGatewayClientsByVerion("ver1");
		Assert.assertEquals(null, response);
		PowerMock.verifyAll();

	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateGatewayClientStatusConnectedSuccessfuly() {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateGatewayClientStatusConnectedFailureUpdateDatabase() {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testUpdateGatewayClientStatusConnectedNotFoundGetGaewayDevice() {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String, int, int, int, int) is undefined\n");
	}

	// A connect event for a mac with no stored client and no open session is expected to read the
	// live device and save a new session built from it. The save expectation matches through
	// session equality, since the test builds its session from the same device object.
	@Test
	public void testUpdateGatewayClientStatusConnectedNotFoundGatewayClient() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(
				null);
		EasyMock.expect(gatewayClientSessionDAO.findGatewayClientSessionByMacAddress("00:1A:B6:00:0B:B5")).andReturn(null);
		GatewayDevice gatewayDevice = buildGatewayDevice("00:1A:B6:00:0B:B5", "192.168.21.121", Utils.constructDate(2011, 12, 1, 10, 20, 0));
		// Version 1.1 with build 1 and a last-alive time in milliseconds, from getTime, give the
		// new session concrete values to copy.
		gatewayDevice.setVersionMajor(1);
		gatewayDevice.setVersionMinor(1);
		gatewayDevice.setBuildNo(1);
		gatewayDevice.setLastAlive(Utils.constructDate(2011, 12, 1, 10, 20, 0).getTime());
		EasyMock.expect(gatewayDeviceConnection.findById("00:1A:B6:00:0B:B5")).andReturn(gatewayDevice);
		// The session is built through the same device-based constructor the service is expected
		// to use, so the two compare equal.
		GatewayClientSessionEntity session = new GatewayClientSessionEntity(gatewayDevice);
		EasyMock.expect(gatewayClientSessionDAO.saveGatewayClientSession(session)).andReturn(session);
		PowerMock.replayAll();
		gatewayClientService.updateGatewayClientStatus("00:1A:B6:00:0B:B5", true);
		PowerMock.verifyAll();
	}

	// Disconnect flow for a stored client with an open session. Session 1 is removed, and the
	// client's disconnected date becomes the current date from systemSupport while its connected
	// date stays. The client is then saved through updateGatewayClient.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedSuccessfuly() {
		String mac = "00:1A:B6:00:0B:B5";
		
		GatewayClientEntity foundClient = new GatewayClientEntity();
		foundClient.setGatewayClientId(1);
		foundClient.setMac(mac);
		foundClient.setSerialNumber(mac);
		foundClient.setName(mac);
		foundClient.setDeleted(false);
		foundClient.setVersion("1.1");
		foundClient.setBuildNo(1);
		foundClient.setConnectedDate(Utils.constructDate(2011, 12, 1, 10, 20, 0));
		foundClient.setDisconnectedDate(Utils.constructDate(2011, 12, 1, 10, 25, 0));
		
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(foundClient);
		// The session's id 1 is what the service must pass to removeGatewayClientSession.
		GatewayClientSessionEntity session = new GatewayClientSessionEntity(1, "192.168.21.121", mac, "1.1", 1,
				Utils.constructDate(2011, 12, 1, 10, 20, 0), Utils.constructDate(2011, 12, 1, 10, 35, 0), false);
		EasyMock.expect(gatewayClientSessionDAO.findGatewayClientSessionByMacAddress(mac)).andReturn(session);
		EasyMock.expect(gatewayClientSessionDAO.removeGatewayClientSession(1)).andReturn(true);
		Date disconnectedDate = Utils.constructDate(2011, 12, 1, 10, 36, 42);
		// The current date comes from systemSupport rather than the clock, which makes the
		// disconnect time predictable for the update expectation.
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(disconnectedDate);
		
		// savedClient equals foundClient except for the disconnected date, which is replaced by
		// the current date. The earlier stored value must not survive the update.
		GatewayClientEntity savedClient = new GatewayClientEntity();
		savedClient.setGatewayClientId(1);
		savedClient.setMac(mac);
		savedClient.setSerialNumber(mac);
		savedClient.setName(mac);
		savedClient.setDeleted(false);
		savedClient.setVersion("1.1");
		savedClient.setBuildNo(1);
		savedClient.setConnectedDate(Utils.constructDate(2011, 12, 1, 10, 20, 0));
		savedClient.setDisconnectedDate(disconnectedDate);
		
		EasyMock.expect(gatewayClientDAO.updateGatewayClient(savedClient)).andReturn(savedClient);
		
		PowerMock.replayAll();
		gatewayClientService.updateGatewayClientStatus(mac, false);
		PowerMock.verifyAll();
	}

	// Same disconnect flow, but the DAO update returns null. The test checks that the service
	// still finishes without throwing after making every recorded call.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedFailureUpdateDatabase() {
		String mac = "00:1A:B6:00:0B:B5";
		
		GatewayClientEntity foundClient = new GatewayClientEntity();
		foundClient.setGatewayClientId(1);
		foundClient.setMac(mac);
		foundClient.setSerialNumber(mac);
		foundClient.setName(mac);
		foundClient.setDeleted(false);
		foundClient.setVersion("1.1");
		foundClient.setBuildNo(1);
		foundClient.setConnectedDate(Utils.constructDate(2011, 12, 1, 10, 20, 0));
		foundClient.setDisconnectedDate(Utils.constructDate(2011, 12, 1, 10, 25, 0));
		
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(foundClient);
		GatewayClientSessionEntity session = new GatewayClientSessionEntity(1, "192.168.21.121", mac, "1.1", 1,
				Utils.constructDate(2011, 12, 1, 10, 20, 0), Utils.constructDate(2011, 12, 1, 10, 35, 0), false);
		EasyMock.expect(gatewayClientSessionDAO.findGatewayClientSessionByMacAddress(mac)).andReturn(session);
		EasyMock.expect(gatewayClientSessionDAO.removeGatewayClientSession(1)).andReturn(true);
		Date disconnectedDate = Utils.constructDate(2011, 12, 1, 10, 36, 42);
		EasyMock.expect(systemSupport.getCurrentDate()).andReturn(disconnectedDate);
		
		GatewayClientEntity savedClient = new GatewayClientEntity();
		savedClient.setGatewayClientId(1);
		savedClient.setMac(mac);
		savedClient.setSerialNumber(mac);
		savedClient.setName(mac);
		savedClient.setDeleted(false);
		savedClient.setVersion("1.1");
		savedClient.setBuildNo(1);
		savedClient.setConnectedDate(Utils.constructDate(2011, 12, 1, 10, 20, 0));
		savedClient.setDisconnectedDate(disconnectedDate);
		
		EasyMock.expect(gatewayClientDAO.updateGatewayClient(savedClient)).andReturn(null);
		PowerMock.replayAll();
		gatewayClientService.updateGatewayClientStatus(mac, false);
		PowerMock.verifyAll();
	}

	// A disconnect for an unknown mac with no session only performs the two lookups. No removal,
	// no date read and no update is expected.
	@Test
	public void testUpdateGatewayClientStatusDisconnectedGatewayClientNotFound() {
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("00:1A:B6:00:0B:B5")).andReturn(null);
		EasyMock.expect(gatewayClientSessionDAO.findGatewayClientSessionByMacAddress("00:1A:B6:00:0B:B5")).andReturn(null);
		PowerMock.replayAll();
		gatewayClientService.updateGatewayClientStatus("00:1A:B6:00:0B:B5", false);
		PowerMock.verifyAll();
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testVerifyGatewayClientSuccessfullyWithDedicatedAccessData() throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testVerifyGatewayClientSuccessfullyWithDefaultAccessData() throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	// Verification of a code whose owner matches the current user, both id 1. The first lan
	// device's username and password are copied into the response. With no live device and a code
	// that is not itself a mac, the status is FAILED_NOTCONNECTED.
	@Test
	public void testVerifyGatewayClienNotConnectedWithActivationCode() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("macAddress");
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setUser(new UserEntity(1));
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("macAddress")).andReturn(gatewayClient);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = new LanDeviceEntity();
		device.setUsername("deviceUsername");
		device.setPass("devicePassword");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("macAddress")).andReturn(devices);
		
		EasyMock.expect(gatewayDeviceConnection.findById("macAddress")).andReturn(null);			
		
		// isMacAddress decides between the two not-connected statuses; false selects the plain
		// FAILED_NOTCONNECTED.
		EasyMock.expect(activationCodeHandler.isMacAddress("activationCode")).andReturn(false);
		
		PowerMock.replayAll();
		VerifyGcResponse response = gatewayClientService.verifyGatewayClient("activationCode", true);	
		VerifyGcResponse expectedResponse = new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, "deviceUsername", "devicePassword");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// Same as the previous case except that the input is reported to be a mac address. That
	// switches the result to FAILED_NOTCONNECTED_TRYINSTALL while keeping the same lan device
	// credentials.
	@Test
	public void testVerifyGatewayClienNotConnectedWithMacAddress() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("macAddress");
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setUser(new UserEntity(1));
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("macAddress")).andReturn(gatewayClient);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device = new LanDeviceEntity();
		device.setUsername("deviceUsername");
		device.setPass("devicePassword");
		devices.add(device);
		EasyMock.expect(lanDeviceDAO.findAllLanDevicesByMac("macAddress")).andReturn(devices);

		EasyMock.expect(gatewayDeviceConnection.findById("macAddress")).andReturn(null);			

		EasyMock.expect(activationCodeHandler.isMacAddress("activationCode")).andReturn(true);
		
		PowerMock.replayAll();
		VerifyGcResponse response = gatewayClientService.verifyGatewayClient("activationCode", true);	
		VerifyGcResponse expectedResponse = new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL, "deviceUsername", "devicePassword");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// A client owned by user 2 while the current user is 1 gives FAILED_ANOTHERACCOUNTASSIGNED. No
	// lan device or live device lookup is recorded, so the check stops at ownership. The
	// one-argument overload is used here.
	@Test
	public void testVerifyGatewayClientAssignedToAnotherAccount() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn("macAddress");
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setUser(new UserEntity(2));
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress("macAddress")).andReturn(gatewayClient);
		EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
		
		PowerMock.replayAll();
		VerifyGcResponse response = gatewayClientService.verifyGatewayClient("activationCode");	
		// The response carries the same fixed username and empty password as the incorrect-code
		// case, not any stored lan device credentials.
		VerifyGcResponse expectedResponse = new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_ANOTHERACCOUNTASSIGNED, "root", "");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// A code that resolves to no mac gives FAILED_CODEINCORRECT straight away, with no DAO or
	// device lookup.
	@Test
	public void testVerifyGatewayClientIncorrectCode() throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		EasyMock.expect(activationCodeHandler.getMacAddress("activationCode")).andReturn(null);
		
		PowerMock.replayAll();
		VerifyGcResponse response = gatewayClientService.verifyGatewayClient("activationCode");	
		VerifyGcResponse expectedResponse = new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, "root", "");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// runScript on a well-formed mac with no live device returns FAILED_GCDISCONNECTED after the
	// admin role check.
	@Test
	public void testRunScriptFailureDeviceDissconnected() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(gatewayDeviceConnection.findById("00:00:00:00:00:00")).andReturn(null);
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		GatewayClientResponse response = gatewayClientService.runScript("00:00:00:00:00:00", "scriptname");
		Assert.assertEquals(expectedResponse, response);
		PowerMock.verifyAll();
	}

	// runScript rejects the same three malformed mac forms as send, checking the admin role on
	// each of the three calls.
	@Test
	public void testRunScriptFailureInvalidMac() throws InvalidSessionException {
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expectLastCall().times(3);
		PowerMock.replayAll();
		GatewayClientResponse expectedResponse = new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		Assert.assertEquals(expectedResponse, gatewayClientService.runScript(null, "scriptname"));
		Assert.assertEquals(expectedResponse, gatewayClientService.runScript("00:00:00:00:00:00:", "scriptname"));
		Assert.assertEquals(expectedResponse, gatewayClientService.runScript("00:00:00:00:00:0", "scriptname"));
		PowerMock.verifyAll();
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testRunScriptFailureNullResult() throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testRunScriptSuccecfully() throws InvalidSessionException, MalformedURLException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testForceUpgrade() throws InvalidSessionException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	// A null mac makes forceUpgrade return FAILED_INVALIDMACADDRESS after the role check, with no
	// device lookup.
	@Test
	public void testForceUpgradeEmptyMac() throws InvalidSessionException {
		String mac = null;
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		PowerMock.replayAll();
		GatewayClientResponse response = gatewayClientService.forceUpgrade(mac);
		Assert.assertEquals(response.status, GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		PowerMock.verifyAll();
	}

	// "00:11" has only two pairs and is rejected like any malformed mac.
	@Test
	public void testForceUpgradeWrongMac() throws InvalidSessionException {
		String mac = "00:11";
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		PowerMock.replayAll();
		GatewayClientResponse response = gatewayClientService.forceUpgrade(mac);
		Assert.assertEquals(response.status, GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		PowerMock.verifyAll();
	}

	// A well-formed mac with no live device gives FAILED_GCDISCONNECTED from forceUpgrade.
	@Test
	public void testForceUpgradeDisconnected() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
		PowerMock.replayAll();
		GatewayClientResponse response = gatewayClientService.forceUpgrade(mac);
		Assert.assertEquals(response.status, GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		PowerMock.verifyAll();
	}

	@Test
	@Ignore("body lost in the first commit: Unresolved compilation problem")
	public void testForceRebootIfRequiredNoReboot() {
		throw new Error("Unresolved compilation problem: \n\tThe constructor GatewayDevice(String, String, String) is undefined\n");
	}

	// Worked reboot of an older client. The device reports 2.7, below the "3.5" threshold read
	// from the scripts-directory parameter, so the command is "reboot &". Status code 0 counts as
	// success: the forceReboot flag is cleared and saved with updateGatewayClientWithTransaction,
	// and the method returns true.
	@Test
	public void testForceRebootIfRequiredRebootOldGDClient() {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 2, 7);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(true);
		gatewayClient.setSerialNumber(mac);
		// The client is read by mac twice in the successful path, once before the command and once
		// for the update.
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient).times(2);
		
		ExecCmdService execCmdService = PowerMock.createMock(ExecCmdService.class);
		EasyMock.expect(containerserverServiceFactory.getExecCmdService()).andReturn(execCmdService);
		CommandResult cmdResult = new CommandResult();
		int statusCode = 0;
		cmdResult.setStatusCode(statusCode);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
		EasyMock.expect(execCmdService.executeCommand(mac, "reboot &")).andReturn(cmdResult);
		EasyMock.expect(gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient)).andReturn(gatewayClient);
		PowerMock.replayAll();
		boolean result = gatewayClientService.forceRebootIfRequired(mac);
		Assert.assertTrue(result);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A device at 3.5 reaches the "3.5" threshold, so the command switches to "reboot.sh". The
	// comparison therefore treats an equal version as new enough.
	@Test
	public void testForceRebootIfRequiredRebootNewGDClient() {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 5);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(true);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient).times(2);
		
		ExecCmdService execCmdService = PowerMock.createMock(ExecCmdService.class);
		EasyMock.expect(containerserverServiceFactory.getExecCmdService()).andReturn(execCmdService);
		CommandResult cmdResult = new CommandResult();
		int statusCode = 0;
		cmdResult.setStatusCode(statusCode);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
		EasyMock.expect(execCmdService.executeCommand(mac, "reboot.sh")).andReturn(cmdResult);
		EasyMock.expect(gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient)).andReturn(gatewayClient);
		
		PowerMock.replayAll();
		boolean result = gatewayClientService.forceRebootIfRequired(mac);
		Assert.assertTrue(result);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A non-zero status code from the reboot command makes forceRebootIfRequired return false. The
	// client is read only once and no update is recorded, so the stored flag is not cleared.
	@Test
	public void testForceRebootIfRequiredRebootFailed() {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 5);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(true);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		ExecCmdService execCmdService = PowerMock.createMock(ExecCmdService.class);
		EasyMock.expect(containerserverServiceFactory.getExecCmdService()).andReturn(execCmdService);
		CommandResult cmdResult = new CommandResult();
		int statusCode = 1;
		cmdResult.setStatusCode(statusCode);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT)).andReturn("3.5");
		EasyMock.expect(execCmdService.executeCommand(mac, "reboot.sh")).andReturn(cmdResult);
		
		PowerMock.replayAll();
		boolean result = gatewayClientService.forceRebootIfRequired(mac);
		Assert.assertFalse(result);
		PowerMock.verifyAll();
	}

	// With no live device, forceUpgradeIfRequired still reads the stored client by mac but goes no
	// further. No version or parameter lookup is recorded.
	@Test
	public void testForceUpgradeIfRequiredNotConnected() {
		String mac = "00:11:22:33:44:55";
		
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(true);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		PowerMock.verifyAll();
	}

	// A live device with no stored client stops the upgrade check before any version lookup.
	@Test
	public void testForceUpgradeIfRequiredNoGatewayClient() {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 5);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(null);
		
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		PowerMock.verifyAll();
	}

	// When no best-matched client version exists for the mac, the check stops without reading
	// parameters or starting an upgrade.
	@Test
	public void testForceUpgradeIfRequiredNoGatewayClientVersion() {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 5);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(true);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(null);
		
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		PowerMock.verifyAll();
	}

	// Worked upgrade of an outdated device: 2.7 is below the minimum 3.5, so an upgrade is forced.
	// The reboot-limit parameter is null, so the forceReboot flag stays false and no update is
	// saved.
	@Test
	public void testForceUpgradeIfRequiredLowerVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 2, 7);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn(null);
		// The device is looked up a second time just before forceUpgrade. Together with the first
		// lookup, findById is expected twice.
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		EasyMock.expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A device at 3.5 meets the minimum 3.5, so no parameter read and no upgrade are expected.
	@Test
	public void testForceUpgradeIfRequiredEqualVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 5);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A device at 3.7 is above the minimum, so nothing beyond the version lookup happens.
	@Test
	public void testForceUpgradeIfRequiredHigherVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 7);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// Device 3.0 is below the minimum 3.5, so an upgrade is forced. The reboot limit "3.5" is not
	// below 3.0, so forceReboot is set true and saved with updateGatewayClientWithTransaction
	// before the upgrade call.
	@Test
	public void testForceUpgradeIfRequiredRebootLowerVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 0);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn("3.5");
		EasyMock.expect(gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient)).andReturn(gatewayClient);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		EasyMock.expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertTrue(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A reboot limit of "3.0" equal to the device version 3.0 still sets the flag, so this
	// comparison includes equality.
	@Test
	public void testForceUpgradeIfRequiredRebootEqualVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 0);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn("3.0");
		EasyMock.expect(gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient)).andReturn(gatewayClient);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		EasyMock.expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertTrue(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// A reboot limit of "2.7" below the device version 3.0 leaves the flag false and records no
	// save. The upgrade itself is still forced.
	@Test
	public void testForceUpgradeIfRequiredRebootHigherVersion() throws InvalidSessionException {
		String mac = "00:11:22:33:44:55";
		
		GatewayDevice gatewayDevice = createGatewayDevice(mac, 3, 0);
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		
		GatewayClientEntity gatewayClient = TestDataUtils.prepareGatewaClientEntity();
		gatewayClient.setForceReboot(false);
		gatewayClient.setSerialNumber(mac);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(gatewayClient);
		
		GatewayClientVersionEntity gatewayClientVersion = new GatewayClientVersionEntity();
		gatewayClientVersion.setMinVersion("3.5");
		EasyMock.expect(gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac)).andReturn(gatewayClientVersion);
		EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT)).andReturn("2.7");
		EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(gatewayDevice);
		EasyMock.expect(gatewayDeviceConnection.forceUpgrade(mac)).andReturn(true);
		PowerMock.replayAll();
		gatewayClientService.forceUpgradeIfRequired(mac);
		Assert.assertFalse(gatewayClient.isForceReboot());
		PowerMock.verifyAll();
	}

	// Builds a device carrying only a mac and a major and minor version. The upgrade and reboot
	// tests compare only these version numbers, so no IP or dates are needed.
	private GatewayDevice createGatewayDevice(String mac, int versionMajor, int versionMinor) {
		GatewayDevice gatewayDevice = new GatewayDevice();
		gatewayDevice.setMac(mac);
		gatewayDevice.setVersionMajor(versionMajor);
		gatewayDevice.setVersionMinor(versionMinor);
		return gatewayDevice;
	}

}

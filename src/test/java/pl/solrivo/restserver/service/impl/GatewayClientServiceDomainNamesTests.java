/*
 * Tests updateDnsRecord, removeDnsRecord and notifyCommServerAboutUpnpDomainAddress on the
 * gatewayClientService field. That field, along with connector and gatewayClientDAO, comes from
 * the base class GatewayClientServiceInternal. Each test records the calls it expects on mocks,
 * including the static Utils.isBlank and Utils.createEntity and the construction of DomainName. It
 * then calls PowerMock.replayAll, invokes the service once and checks the returned boolean.
 * Finally, PowerMock.verifyAll fails the test if any recorded call was not made. The tests that
 * expect an exception never reach verifyAll, so they only check that the exception is thrown.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.util.Utils;

/**
 * GatewayClientServiceImpl is listed so that `new DomainName(...)` inside it can be replaced via
 * expectNew. Utils is listed so that its static methods can be recorded as expectations.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GatewayClientServiceImpl.class, DomainName.class, Utils.class})
public class GatewayClientServiceDomainNamesTests extends GatewayClientServiceInternal {

	// Happy path. Both blank checks pass, then a DomainName is built from (domain, mac, type) and
	// turned into an entity. The entity gets a JSON content type and is posted to "/rest/dns" for
	// that mac; a SUCCESS status gives true.
	@Test
	public void testUpdateDnsRecordSuccessfully() throws Exception {
		final String domain = "testDomain";
		final String mac = "tesetMac";
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		DomainName domainName = PowerMock.createMock(DomainName.class);
		// The service must construct DomainName with exactly these three arguments. The mock it
		// receives is what createEntity is expected to be called with.
		PowerMock.expectNew(DomainName.class, domain, mac, type).andReturn(domainName);
		StringEntity entity = PowerMock.createMock(StringEntity.class);
		EasyMock.expect(Utils.createEntity(domainName)).andReturn(entity);
		// This records an expected call on the entity mock rather than making one. verifyAll fails
		// if the service does not set this content type.
		entity.setContentType("application/json");
		AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
		// The expected post takes the mac as the first argument, a null third argument and the
		// response class to decode into.
		EasyMock.expect(connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class))
			.andReturn(response);
		EasyMock.expect(response.getStatus()).andReturn(Response.Status.SUCCESS);
		
		// Switches every PowerMock-created mock from recording to replay. Calls before this line
		// were expectations; from here on, calls are checked against them.
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.updateDnsRecord(domain, mac, type);
		
		Assert.assertEquals(true, actual);
		
		PowerMock.verifyAll();
	}
	
	// When createEntity throws UnsupportedEncodingException, the result is false. No post is
	// recorded, so the service must stop before contacting the connector.
	@Test
	public void testUpdateDnsRecordUnsupportedEncoding() throws Exception {
		final String domain = "testDomain";
		final String mac = "tesetMac";
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		DomainName domainName = PowerMock.createMock(DomainName.class);
		PowerMock.expectNew(DomainName.class, domain, mac, type).andReturn(domainName);
		EasyMock.expect(Utils.createEntity(domainName)).andThrow(new UnsupportedEncodingException());
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.updateDnsRecord(domain, mac, type);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// For a FAILURE status, the service also reads getErrorCode before returning false. Leaving
	// out that read makes verifyAll fail.
	@Test
	public void testUpdateDnsRecordFailure() throws Exception {
		final String domain = "testDomain";
		final String mac = "tesetMac";
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		DomainName domainName = PowerMock.createMock(DomainName.class);
		PowerMock.expectNew(DomainName.class, domain, mac, type).andReturn(domainName);
		StringEntity entity = PowerMock.createMock(StringEntity.class);
		EasyMock.expect(Utils.createEntity(domainName)).andReturn(entity);
		entity.setContentType("application/json");
		AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
		EasyMock.expect(connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class))
			.andReturn(response);
		EasyMock.expect(response.getStatus()).andReturn(Response.Status.FAILURE);
		EasyMock.expect(response.getErrorCode()).andReturn(AddDomainNameResponse.ErrorCode.ERROR);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.updateDnsRecord(domain, mac, type);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// The connector returns null and no getStatus call is recorded. A false result therefore shows
	// the service handles a null response instead of dereferencing it.
	@Test
	public void testUpdateDnsRecordNullResponse() throws Exception {
		final String domain = "testDomain";
		final String mac = "tesetMac";
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		DomainName domainName = PowerMock.createMock(DomainName.class);
		PowerMock.expectNew(DomainName.class, domain, mac, type).andReturn(domainName);
		StringEntity entity = PowerMock.createMock(StringEntity.class);
		EasyMock.expect(Utils.createEntity(domainName)).andReturn(entity);
		entity.setContentType("application/json");
		EasyMock.expect(connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class))
			.andReturn(null);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.updateDnsRecord(domain, mac, type);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// Both blank checks pass with a null type, and the call ends in NullPointerException. No
	// DomainName construction is recorded for this case.
	@Test(expected = NullPointerException.class)
	public void testUpdateDnsRecordNoType() throws Exception {
		final String domain = "testDomain";
		final String mac = "tesetMac";
		final DomainName.AddressType type = null;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		
		PowerMock.replayAll();
		
		gatewayClientService.updateDnsRecord(domain, mac, type);
		
		PowerMock.verifyAll();
	}
	
	// Domain is checked first. Once isBlank(domain) returns true, IllegalArgumentException is
	// thrown and isBlank(mac) is never expected.
	@Test(expected = IllegalArgumentException.class)
	public void testUpdateDnsRecordNoMac() throws Exception {
		final String domain = null;
		final String mac = "tesetMac";
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(true);
		
		PowerMock.replayAll();
		
		gatewayClientService.updateDnsRecord(domain, mac, type);
		
		PowerMock.verifyAll();
	}
	
	// The domain check passes and the mac check fails, which also ends in
	// IllegalArgumentException.
	@Test(expected = IllegalArgumentException.class)
	public void testUpdateDnsRecordNoDomain() throws Exception {
		final String domain = "testDomain";
		final String mac = null;
		final DomainName.AddressType type = DomainName.AddressType.LOCAL;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
		
		PowerMock.replayAll();
		
		gatewayClientService.updateDnsRecord(domain, mac, type);
		
		PowerMock.verifyAll();
	}
	
	// The delete path is "/rest/dns/" followed by the domain; for "testDomain" that is
	// "/rest/dns/testDomain". Unlike the post, the delete is recorded with null as the mac
	// argument.
	@Test
	public void testRemoveDnsRecordSuccessfully() {
		final String domain = "testDomain";
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		String path = new StringBuilder("/rest/dns/")
			.append(domain)
			.toString();
		RemoveDomainNameResponse response = PowerMock.createMock(RemoveDomainNameResponse.class);
		EasyMock.expect(connector.delete(null, path, null, RemoveDomainNameResponse.class))
			.andReturn(response);
		EasyMock.expect(response.getStatus()).andReturn(Response.Status.SUCCESS);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.removeDnsRecord(domain);
		
		Assert.assertEquals(true, actual);
		
		PowerMock.verifyAll();
	}
	
	// As with updateDnsRecord, a FAILURE status leads to a getErrorCode read and a false result.
	@Test
	public void testRemoveDnsRecordFailure() {
		final String domain = "testDomain";
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(false);
		String path = new StringBuilder("/rest/dns/")
			.append(domain)
			.toString();
		RemoveDomainNameResponse response = PowerMock.createMock(RemoveDomainNameResponse.class);
		EasyMock.expect(connector.delete(null, path, null, RemoveDomainNameResponse.class))
			.andReturn(response);
		EasyMock.expect(response.getStatus()).andReturn(Response.Status.FAILURE);
		EasyMock.expect(response.getErrorCode()).andReturn(RemoveDomainNameResponse.ErrorCode.ERROR);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.removeDnsRecord(domain);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// A blank domain throws IllegalArgumentException before any connector call.
	@Test(expected = IllegalArgumentException.class)
	public void testRemoveDnsRecordNoDomain() {
		final String domain = null;
		
		EasyMock.expect(Utils.isBlank(domain)).andReturn(true);
		
		PowerMock.replayAll();
		
		gatewayClientService.removeDnsRecord(domain);
		
		PowerMock.verifyAll();
	}
	
	// The order is: mac and publicIp blank checks, a client lookup by mac, a deleted flag check,
	// then the upnp address. From the second isBlank(upnpAddress) onward, the expected calls match
	// the updateDnsRecord success path. Here upnpAddress is the domain and PUBLIC is the type, and
	// a SUCCESS status gives true.
	@Test
	public void testNotifyCommServerAboutUpnpDomainAddressSuccessfully() throws Exception {
		final String mac = "testMac";
		final String publicIp = "testPublicIp";
		String upnpAddress = "testUpnpAddress";
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		EasyMock.expect(Utils.isBlank(publicIp)).andReturn(false);
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(client);
		EasyMock.expect(client.getDeleted()).andReturn(false);
		// The address is read twice, once for the blank check and once to build the DNS record. A
		// third read, or a single read, fails verification.
		EasyMock.expect(client.getUpnpAddress()).andReturn(upnpAddress).times(2);
		// Two separate isBlank(upnpAddress) expectations are recorded, and one isBlank(mac) after
		// them. Each one must be consumed exactly once.
		EasyMock.expect(Utils.isBlank(upnpAddress)).andReturn(false);
		EasyMock.expect(Utils.isBlank(upnpAddress)).andReturn(false);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		DomainName domainName = PowerMock.createMock(DomainName.class);
		PowerMock.expectNew(DomainName.class, upnpAddress, mac, DomainName.AddressType.PUBLIC)
			.andReturn(domainName);
		StringEntity entity = PowerMock.createMock(StringEntity.class);
		EasyMock.expect(Utils.createEntity(domainName)).andReturn(entity);
		entity.setContentType("application/json");
		AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
		EasyMock.expect(connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class))
			.andReturn(response);
		EasyMock.expect(response.getStatus()).andReturn(Response.Status.SUCCESS);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		Assert.assertEquals(true, actual);
		
		PowerMock.verifyAll();
	}
	
	// A blank upnp address returns false after a single getUpnpAddress read, with no DomainName,
	// entity or post recorded.
	@Test
	public void testNotifyCommServerAboutUpnpDomainAddressBlankUpnpAddress() throws Exception {
		final String mac = "testMac";
		final String publicIp = "testPublicIp";
		String upnpAddress = "testUpnpAddress";
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		EasyMock.expect(Utils.isBlank(publicIp)).andReturn(false);
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(client);
		EasyMock.expect(client.getDeleted()).andReturn(false);
		EasyMock.expect(client.getUpnpAddress()).andReturn(upnpAddress);
		EasyMock.expect(Utils.isBlank(upnpAddress)).andReturn(true);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// A client flagged as deleted returns false before its upnp address is read.
	@Test
	public void testNotifyCommServerAboutUpnpDomainAddressClientDeleted() throws Exception {
		final String mac = "testMac";
		final String publicIp = "testPublicIp";
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		EasyMock.expect(Utils.isBlank(publicIp)).andReturn(false);
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(client);
		EasyMock.expect(client.getDeleted()).andReturn(true);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// When no client matches the mac, the result is false and getDeleted is never called on
	// anything.
	@Test
	public void testNotifyCommServerAboutUpnpDomainAddressNullClient() throws Exception {
		final String mac = "testMac";
		final String publicIp = "testPublicIp";
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		EasyMock.expect(Utils.isBlank(publicIp)).andReturn(false);
		EasyMock.expect(gatewayClientDAO.findGatewayClientByMacAddress(mac)).andReturn(null);
		
		PowerMock.replayAll();
		
		boolean actual = gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		Assert.assertEquals(false, actual);
		
		PowerMock.verifyAll();
	}
	
	// The mac passes and the publicIp blank check fails, giving IllegalArgumentException before
	// any lookup.
	@Test(expected = IllegalArgumentException.class)
	public void testNotifyCommServerAboutUpnpDomainAddressNoPublicIp() throws Exception {
		final String mac = "testMac";
		final String publicIp = null;
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		EasyMock.expect(Utils.isBlank(publicIp)).andReturn(true);
		
		PowerMock.replayAll();
		
		gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		PowerMock.verifyAll();
	}
	
	// Mac is checked before publicIp. A blank mac throws at once, so isBlank(publicIp) is not
	// expected.
	@Test(expected = IllegalArgumentException.class)
	public void testNotifyCommServerAboutUpnpDomainAddressNoMac() throws Exception {
		final String mac = null;
		final String publicIp = "testPublicIp";
		
		EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
		
		PowerMock.replayAll();
		
		gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);
		
		PowerMock.verifyAll();
	}
	
}

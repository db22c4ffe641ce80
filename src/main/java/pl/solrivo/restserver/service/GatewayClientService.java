package pl.solrivo.restserver.service;

import java.util.List;

import com.weldenor.gdserver.rest.model.DomainName.AddressType;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;

import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.Debuglog;

/**
 * Most operations are keyed by the gateway client's MAC address. The DNS operations report success
 * only as a boolean.
 */
public interface GatewayClientService extends GatewayClientServiceExt {

	void processLogs(String mac, List<Debuglog> debuglogs);

	GatewayClientResponse upgradeGatewayClient(String mac) throws InvalidSessionException;

	boolean forceRebootIfRequired(String mac);

	void forceUpgradeIfRequired(String mac);

	void setUpUpnpForwarding(String mac, Integer upnpPort);

	/**
	 * Carries the outcome of a UPnP forwarding attempt, including the public IP it was made from.
	 */
	void forwardUpnpStatus(String mac, UpnpForwardingState state, Integer upnpPort, Integer statusCode, String reason, String publicIp);

	void setUpLocalIpDomain(String mac, String localIpAddress);

	boolean isRegistered(String mac);

	/**
	 * The DNS record is addressed by domain, and the MAC tells whose record it is.
	 */
	boolean updateDnsRecord(String domain, String mac, AddressType type);

	boolean removeDnsRecord(String domain);

	boolean notifyCommServerAboutUpnpDomainAddress(String mac, String publicIp);

}

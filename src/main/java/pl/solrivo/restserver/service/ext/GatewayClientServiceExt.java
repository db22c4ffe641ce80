/*
 * Declares the gateway-client operations: listing and counting clients, activation and
 * verification, updating and removal, relaying URL requests, POST data, scripts and restarts to a
 * client, and logger configuration. Some methods identify a client by its integer id and others by
 * its MAC string, and getGatewayClientMACById maps the first to the second. Most methods declare
 * InvalidSessionException; the connection check and the three status and session-maintenance calls
 * do not.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;

public interface GatewayClientServiceExt{
	
	List<GatewayClient> getGatewayClients()
			throws InvalidSessionException;
	
	ActivateGcResponse activeteGatewaClient(String mac)
			throws InvalidSessionException;
	
	boolean detectDeviceClient(String mac)
			throws InvalidSessionException;
	
	RemoveResponse removeGatewayClient(Integer gcId)
			throws InvalidSessionException;

	GCStatusResponse getGatewayClientStatus(int homeCenterId)
			throws InvalidSessionException;

	Integer getGCCount() throws InvalidSessionException;

	SaveResponse updateGatewayClient(GatewayClient gc)
			throws InvalidSessionException;

	GatewayClient getGatewayClientBasicInfo(String lanMAC)
			throws InvalidSessionException;

	GatewayClient getGatewayClient(Integer gcId)
			throws InvalidSessionException;

	/**
	 * Links the two ways clients are keyed here. It takes the integer id used by getGatewayClient,
	 * removeGatewayClient and configureLogs and yields the MAC string that send, sendPost,
	 * runScript and restart expect.
	 */
	String getGatewayClientMACById(Integer gcId)
			throws InvalidSessionException;

	GatewayClientResponse send(String lanMAC, String url)
			throws InvalidSessionException;
	
	GatewayClientResponse sendPost(String lanMAC, String url, String postData)
			throws InvalidSessionException;

	GatewayClientResponse runScript(String lanMAC, String scriptName)
			throws InvalidSessionException;

	VerifyGcResponse verifyGatewayClient(String lanMAC)
			throws InvalidSessionException;

	/**
	 * This overloads the single-argument verifyGatewayClient with an extra force flag, and both
	 * forms return VerifyGcResponse.
	 */
	VerifyGcResponse verifyGatewayClient(String lanMAC, boolean force)
			throws InvalidSessionException;

	GatewayClientResponse restart(String lanMAC)
			throws InvalidSessionException;

	ConfigureLoggerStatus configureLogs(Integer gcId,
			String loggerLevelName) throws InvalidSessionException;

	/**
	 * Returns the Boolean wrapper rather than boolean, so a null result is possible by the type,
	 * and unboxing it without a check would throw NullPointerException.
	 */
	Boolean isGatewayClientConnected(String mac);

	Map<String,Integer> getGCSummary() throws InvalidSessionException;

	List<GcMacId> getGatewayClientsByVerion(String version)
			throws InvalidSessionException;

	Integer updateGatewayClients(String version, Integer status)
			throws InvalidSessionException;
	
	/**
	 * This and the two session-maintenance methods below declare no InvalidSessionException.
	 */
	void updateGatewayClientStatus(String gcMac, boolean status);
	

	List<GatewayClient> getAllGatewayClients()
			throws InvalidSessionException;

	void updateGatewayClientSessionsLastAlive();
	
	void clearGatewayClientSesion();
	
	boolean showActivationCode(String mac) throws InvalidSessionException;

}

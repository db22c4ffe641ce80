/*
 * Asks a device to open a TCP proxy from a local port to a destination address and port, and
 * returns the local port the device reports. null means either no reply or a status other than
 * SUCCESS.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CreateTcpProxyResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;

@Component
public class TcpProxyService {

	/**
	 * Messages from this class are logged under the ExecCmdService category.
	 */
	private static Logger log = Logger.getLogger(ExecCmdService.class);
	
	private Connector connector;
		
	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public Integer createTcpProxy(String deviceId, Integer localPort, String dstAddress, Integer dstPort) {
		log.debug("start createTcpProxy(deviceId=" + deviceId 
				+ ", localPort=" + localPort
				+ ", dstAddress=" + dstAddress
				+ ", dstPort=" + dstPort
				+ ")");
		
		String path = "/rest/device/" + deviceId + "/tcpProxy";
		
		Map<String, String> params = new HashMap<String, String>();
		// Integer ports become text by concatenation, so a null port is sent as the string "null".
		params.put("localPort", localPort + "");
		params.put("dstAddress", dstAddress);
		params.put("dstPort", dstPort + "");
		
		Response baseResponse = connector.get(deviceId, path, params, CreateTcpProxyResponse.class);
		
		if (baseResponse == null) {
			return null;
		}
		
		final CreateTcpProxyResponse response = (CreateTcpProxyResponse) baseResponse;
		
		// The port is read from the reply rather than echoed from the localPort argument.
		return response.getStatus() == Response.Status.SUCCESS ? response.getLocalPort() : null;
	}
}

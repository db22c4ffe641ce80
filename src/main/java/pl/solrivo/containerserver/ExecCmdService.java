/*
 * Runs a command on a device through a GET to its executeCommand endpoint and returns the device's
 * CommandResult. Callers get null both when there is no reply and when the status is not SUCCESS,
 * so a null cannot tell these cases apart.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.ExecuteCommandResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;

@Component
public class ExecCmdService {

	private static Logger log = Logger.getLogger(ExecCmdService.class);
	
	private Connector connector;
		
	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public CommandResult executeCommand(String deviceId, String command) {
		log.debug("start executeCommand(deviceId=" + deviceId + ", command=" + command + ")");
		
		String path = "/rest/device/" + deviceId + "/executeCommand";
		
		// The command travels as the single "command" query parameter; any encoding of its text is
		// left to the Connector.
		Map<String, String> params = new HashMap<String, String>();
		params.put("command", command);
		
		Response baseResponse = connector.get(deviceId, path, params, ExecuteCommandResponse.class);
		
		if (baseResponse == null) {
			return null;
		}
		
		final ExecuteCommandResponse response = (ExecuteCommandResponse) baseResponse;
		
		// Only SUCCESS yields a result; FAILURE and every other status give null.
		return response.getStatus() == Response.Status.SUCCESS ? response.getResult() : null;
	}
}

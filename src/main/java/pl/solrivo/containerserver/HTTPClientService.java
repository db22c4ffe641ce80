/*
 * Has a device run an HTTP GET or POST for the caller. The request is described as an HttpCommand,
 * turned into JSON with Gson and posted to the device's httpclient endpoint through the Connector,
 * and the device's HTTPClientServiceResult is returned. Prototype scope gives each lookup its own
 * instance, so the connectionType and timeout set on it apply to every later call on that
 * instance. No reply, a FAILURE status or an encoding error give an ERROR result; only get maps
 * the cluster-connection statuses to NOANSWER.
 */
package pl.solrivo.containerserver;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.HttpCommand.ConnectionType;
import com.weldenor.gdserver.rest.response.ExecuteHttpCommandResponse;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult.Result;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service("httpClientService")
@Scope("prototype")
public class HTTPClientService {

	private static Logger log = Logger.getLogger(HTTPClientService.class);

	private Connector connector;
	/**
	 * Both start null and are copied into each command unchanged; timeout is set only by get,
	 * never by post.
	 */
	private ConnectionType connectionType;
	private Integer timeout;

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public HTTPClientServiceResult get(String deviceId, URL url) {
		try {
			HttpCommand command = new HttpCommand();
			command.setMethod(HttpCommand.SendMethod.GET);
			command.setUrl(url.toString());
			command.setConnectionType(connectionType);
			command.setTimeout(timeout);

			Gson gson = new Gson();

			// The command's JSON is always sent to the device by POST, even when the command
			// itself is a GET.
			HttpEntity entity = new StringEntity(gson.toJson(command), "application/json", "UTF8");

			Response baseResponse = connector.post(deviceId, getPath(deviceId), null, entity, ExecuteHttpCommandResponse.class);

			if (baseResponse == null) {
				log.warn("Failed to execute http command: " + command + ".");
				return new HTTPClientServiceResult(Result.ERROR);
			}

			final ExecuteHttpCommandResponse response = (ExecuteHttpCommandResponse) baseResponse;

			if (response.getStatus() == Response.Status.FAILURE) {
				log.warn("Failure status for execute http command: " + command);
				return new HTTPClientServiceResult(Result.ERROR);
			}

			// These checks run after the FAILURE check. CLUSTER_NOT_CONNECTED and
			// ANOTHER_NODE_CONNECTED both become NOANSWER rather than ERROR, and every other
			// status returns the device's result.
			if (response.getStatus() == Response.Status.CLUSTER_NOT_CONNECTED) {
				return new HTTPClientServiceResult(Result.NOANSWER);
			} else if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
				log.warn("This should not happen");
				return new HTTPClientServiceResult(Result.NOANSWER);
			} else {
				return response.getResult();
			}
		} catch (UnsupportedEncodingException ex) {
			log.warn("Failed to execute GET command: " + ex.getMessage());
			return new HTTPClientServiceResult(Result.ERROR);
		}
	}

	private String getPath(String deviceId) {
		return "/rest/device/" + deviceId + "/httpclient";
	}

	public HTTPClientServiceResult post(String deviceId, URL url) {
		return post(deviceId, url, null, url.getQuery() == null ? new byte[0] : url.getQuery().getBytes());
	}

	public HTTPClientServiceResult post(String deviceId, URL url, Map<String, String> additionalRequestHeaders, byte[] body) {
		try {
			HttpCommand command = new HttpCommand();
			command.setMethod(HttpCommand.SendMethod.POST);
			command.setUrl(url.toString());
			command.setConnectionType(connectionType);
			command.setHeaders(additionalRequestHeaders);
			// The body is Base64-encoded so arbitrary bytes fit in a JSON string.
			command.setBody(Base64.encodeBase64String(body));

			Gson gson = new Gson();

			HttpEntity entity = new StringEntity(gson.toJson(command), "application/json", "UTF8");

			Response baseResponse = connector.post(deviceId, getPath(deviceId), null, entity, ExecuteHttpCommandResponse.class);

			if (baseResponse == null) {
				log.warn("Failed to execute http command: " + command + ".");
				return new HTTPClientServiceResult(Result.ERROR);
			}

			final ExecuteHttpCommandResponse response = (ExecuteHttpCommandResponse) baseResponse;

			if (response.getStatus() == Response.Status.FAILURE) {
				log.warn("Failure status for execute http command: " + command);
				return new HTTPClientServiceResult(Result.ERROR);
			}

			// Unlike get, the cluster-connection statuses are not mapped here, so any non-FAILURE
			// status returns the reply's result unchanged.
			return response.getResult();
		} catch (UnsupportedEncodingException ex) {
			log.warn("Failed to execute POST command: " + ex.getMessage());
			return new HTTPClientServiceResult(Result.ERROR);
		}
	}
}

/*
 * Sends a plain-text logger configuration to one device through the shared Connector and turns the
 * reply into a LoggerConfigurationStatus. setConnector must be called before configureLogs. No
 * reply, a FAILURE status or an encoding error all become ERROR; otherwise the device's own
 * configuration result is passed back.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.response.ConfigureLoggerResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.containerserver.connector.Connector;

public class ConfigureGCLogsService {

	private static Logger log = Logger.getLogger(ConfigureGCLogsService.class);
	
	private Connector connector;
	
	@Autowired
	@Required	
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public LoggerConfigurationStatus configureLogs(String deviceId, String logsConfiguration) {
		log.debug("start configureLogs(deviceId=" + deviceId + ", logsConfiguration=" + logsConfiguration + ")");
		
		String path = "/device/" + deviceId + "/log";
		
		try {
			// The configuration string is sent unchanged as the UTF-8 request body. This
			// StringEntity constructor declares UnsupportedEncodingException, which is why the
			// catch below exists.
			HttpEntity entity = new StringEntity(logsConfiguration, "text/plain", "UTF8");
			
			// No query parameters are sent. The Connector is given the reply class to build, and a
			// null return is handled just below as an error.
			Response baseResponse = connector.post(deviceId, path, null, entity, ConfigureLoggerResponse.class);
			
			if (baseResponse == null) {
				log.warn("Failed to configure logger for deivceId=" + deviceId + " (deviceId=" + deviceId + ", logsConfiguration=" + logsConfiguration + ")");
			
				return LoggerConfigurationStatus.ERROR;
			}
			
			// The cast relies on the Connector returning an instance of the class it was asked
			// for.
			final ConfigureLoggerResponse response = (ConfigureLoggerResponse) baseResponse;
			
			if (response.getStatus() == Response.Status.FAILURE) {
				log.warn("Failure status for search candidates for deivceId=" + deviceId + " (deviceId=" + deviceId + ", logsConfiguration=" + logsConfiguration + ")");
				return LoggerConfigurationStatus.ERROR;
			}
			
			// Every status other than FAILURE reaches this line, so the device-reported result is
			// returned unchanged, whatever value it holds.
			return response.getConfigurationResult();
		} catch (UnsupportedEncodingException ex) {
			log.warn("Failed to configure logger: " + ex.getMessage());
			return LoggerConfigurationStatus.ERROR;
		}
	}
}

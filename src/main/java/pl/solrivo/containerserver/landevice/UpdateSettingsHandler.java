/*
 * Thread that sends one prepared URL to a LAN device through HTTPClientService, addressed by the
 * serial number of the device's gateway client. It then passes the response, which is null on any
 * failure, to the listener together with the parameters it was processing. The caller builds the
 * URL and send method beforehand and starts the thread.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

public class UpdateSettingsHandler extends Thread {

	private static Logger log = Logger.getLogger(UpdateSettingsHandler.class);

	private HTTPClientService service;
	private LanDeviceEntity device;
	private List<LanDeviceParamEntity> processingParams;
	private String url;
	private UpdatedSettingsListener updatedSettingsListener;
	private HttpCommand.SendMethod sendMethod;

	public UpdateSettingsHandler(HTTPClientService service, String url, HttpCommand.SendMethod sendMethod, LanDeviceEntity device,
			UpdatedSettingsListener updatedSettingsListener, List<LanDeviceParamEntity> processingParams) {
		this.service = service;
		this.url = url;
		this.sendMethod = sendMethod;
		this.updatedSettingsListener = updatedSettingsListener;
		this.device = device;
		this.processingParams = processingParams;
	}

	@Override
	public void run() {
		log.debug("start send parameter to lan device: " + url.toString());
		HTTPClientServiceResult response = null;

		try {
			// wifi settings are delayed before sending
			if (processingParams != null && !processingParams.isEmpty()
					&& processingParams.get(0).getName().startsWith("wifi")) {
				sleep(5000);
			}
			// Any send method other than GET is sent as POST.
			if (sendMethod == HttpCommand.SendMethod.GET) {
				response = service.get(device.getGatewayClient().getSerialNumber(), new URL(url));
			} else {
				response = service.post(device.getGatewayClient().getSerialNumber(), new URL(url));
			}

		} catch (Exception e) {
			log.debug("Error occured during update lan device settings: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		log.debug("sent parameter to lan device: " + url.toString() + " --> "
				+ (response == null ? "null" : response.toString()) + ".");
		// The listener is called exactly once per run, with a null response when the request
		// failed.
		updatedSettingsListener.processUpdatedSettingsResponse(device, response, processingParams);
	}
	
	
}

/*
 * Builds UpdateSettingsHandler objects for one device and a batch of its parameters; the device's
 * answer is delivered to the listener that is passed in.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.HttpCommand;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

/** Creates the threads that send settings to a device. */
@Component
public class UpdateSettingsHandlerFactory {

	/**
	 * Passes every argument through unchanged; the handler is created with new, not taken from
	 * Spring.
	 */
	public UpdateSettingsHandler getInstance(HTTPClientService service, String url, HttpCommand.SendMethod sendMethod,
			LanDeviceEntity device, UpdatedSettingsListener updatedSettingsListener,
			List<LanDeviceParamEntity> processingParams) {
		return new UpdateSettingsHandler(service, url, sendMethod, device, updatedSettingsListener, processingParams);
	}

	public UpdateSettingsHandler getInstance(HTTPClientService service, String url, HttpCommand.SendMethod sendMethod,
			LanDeviceEntity device, UpdatedSettingsListener updatedSettingsListener, LanDeviceParamEntity processingParam) {
		// Wraps the single parameter in a new one-element list, so both overloads end at the same
		// constructor.
		List<LanDeviceParamEntity> processingParams = new ArrayList<LanDeviceParamEntity>();
		processingParams.add(processingParam);
		return getInstance(service, url, sendMethod, device, updatedSettingsListener, processingParams);
	}
}

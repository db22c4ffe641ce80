package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.List;

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

/** Takes the device's answer to settings sent by an UpdateSettingsHandler. */
public interface UpdatedSettingsListener {

	void processUpdatedSettingsResponse(LanDeviceEntity device, HTTPClientServiceResult response,
			List<LanDeviceParamEntity> processingParams);
}

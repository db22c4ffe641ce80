package pl.solrivo.restserver.service;

/**
 * Takes no arguments and returns nothing, so callers cannot tell which devices were removed.
 */
public interface InactiveAppleDeviceService {

	void deleteInactiveDevices();

}

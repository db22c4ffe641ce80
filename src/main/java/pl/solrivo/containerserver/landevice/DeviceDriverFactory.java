package pl.solrivo.containerserver.landevice;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;

/**
 * Picks the driver of a LAN device: the prototype bean named by the driver class of the device's
 * description ("CameraVivotekGeneric", "NAS", "StargateWebInterface"), or, for a device not stored yet,
 * the driver class of the first three bytes of its MAC address. Those prefixes are the DB parameter
 * LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES (StargateWebInterface) and the setting
 * landevice.driver.macprefixes: "prefix=driverclass" pairs separated by ';'.
 */
@Component
public class DeviceDriverFactory implements ApplicationContextAware {

	private static Logger log = Logger.getLogger(DeviceDriverFactory.class);

	private static final String STARGATE_WEB_INTERFACE_DRIVER = "StargateWebInterface";

	private static final int MAC_PREFIX_LENGTH = 8;

	private ApplicationContext applicationContext;
	private ParameterService parameterService;
	private Map<String, String> driverClassesByMacPrefix = new LinkedHashMap<String, String>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Value("${landevice.driver.macprefixes:00:02:D1=CameraVivotekGeneric}")
	public void setDriverMacPrefixes(String driverMacPrefixes) {
		Map<String, String> drivers = new LinkedHashMap<String, String>();
		if (driverMacPrefixes != null) {
			for (String entry : driverMacPrefixes.split(";")) {
				int separator = entry.indexOf('=');
				if (separator <= 0) {
					continue;
				}
				drivers.put(normalizeMac(entry.substring(0, separator)), entry.substring(separator + 1).trim());
			}
		}
		this.driverClassesByMacPrefix = drivers;
	}

	/** Driver of a stored device: by the driver class of its description, else by its MAC address. */
	public GenericLanDevice getDriver(LanDeviceEntity device) {
		if (device == null) {
			return null;
		}
		if (device.getDeviceDesc() != null && device.getDeviceDesc().getDriverclass() != null) {
			return getDriver(device.getDeviceDesc().getDriverclass(), false);
		}
		return getDriverByMacPrefix(device.getMac(), false);
	}

	/**
	 * A new instance of the driver named driverClassName; null if there is none, or, when required,
	 * an IllegalArgumentException.
	 */
	public GenericLanDevice getDriver(String driverClassName, boolean required) {
		if (driverClassName != null && applicationContext.containsBean(driverClassName)
				&& applicationContext.isTypeMatch(driverClassName, GenericLanDevice.class)) {
			return applicationContext.getBean(driverClassName, GenericLanDevice.class);
		}
		log.debug("Not found device driver " + driverClassName);
		if (required) {
			throw new IllegalArgumentException("Not found device driver " + driverClassName);
		}
		return null;
	}

	public GenericLanDevice getDriverByMacPrefix(String macAddress, boolean required) {
		String driverClassName = getDriverClassNameByMacPrefix(macAddress);
		if (driverClassName == null) {
			log.debug("Not found device driver for MAC address " + macAddress);
			if (required) {
				throw new IllegalArgumentException("Not found device driver for MAC address " + macAddress);
			}
			return null;
		}
		return getDriver(driverClassName, required);
	}

	/** Driver class of a device by the first three bytes of its MAC address, or null. */
	public String getDriverClassNameByMacPrefix(String macAddress) {
		if (macAddress == null || macAddress.length() < MAC_PREFIX_LENGTH) {
			return null;
		}
		String prefix = normalizeMac(macAddress.substring(0, MAC_PREFIX_LENGTH));

		String webInterfacePrefixes = parameterService
				.getParameterValue(ParameterService.ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES);
		if (webInterfacePrefixes != null && normalizeMac(webInterfacePrefixes).contains(prefix)) {
			return STARGATE_WEB_INTERFACE_DRIVER;
		}
		return driverClassesByMacPrefix.get(prefix);
	}

	private static String normalizeMac(String mac) {
		return mac.trim().toUpperCase().replace('-', ':');
	}
}

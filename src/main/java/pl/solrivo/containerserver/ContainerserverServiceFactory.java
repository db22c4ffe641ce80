/*
 * Resolves service instances from the Spring context by type, with each public getter delegating
 * to one generic lookup. Spring passes in the context through setApplicationContext, and only
 * after that can a getter be used.
 */
package pl.solrivo.containerserver;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands out the services that talk to the gdserver. Prototype services (HTTP client, candidates search)
 * come as a new instance on every call; a service class that is not a bean is created and autowired.
 */
@Component
public class ContainerserverServiceFactory implements ApplicationContextAware {

	/**
	 * Set once by Spring; a getter called before that fails with a NullPointerException.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ExecCmdService getExecCmdService() {
		return getService(ExecCmdService.class);
	}

	public HTTPClientService getHttpClientService() {
		return getService(HTTPClientService.class);
	}

	public SearchCandidatesService getSearchCandidatesService() {
		return getService(SearchCandidatesService.class);
	}

	public SearchWlanAccessPointsService getSearchWlanAccessPointsService() {
		return getService(SearchWlanAccessPointsService.class);
	}

	public UpnpForwardingService getUpnpForwardingService() {
		return getService(UpnpForwardingService.class);
	}

	public VivotekCameraDiscoveryService getVivotekCameraDiscoveryService() {
		return getService(VivotekCameraDiscoveryService.class);
	}

	public VivotekCameraIpAddressDiscoveryService getVivotekCameraIpAddressDiscoveryService() {
		return getService(VivotekCameraIpAddressDiscoveryService.class);
	}

	public ConfigureGCLogsService getConfigureGCLogsService() {
		return getService(ConfigureGCLogsService.class);
	}

	private <T> T getService(Class<T> serviceClass) {
		// Looks up bean names by type instead of calling getBean(Class), so several matching beans
		// cause no error and the first name wins.
		String[] names = applicationContext.getBeanNamesForType(serviceClass);
		if (names.length > 0) {
			// Fetching by name follows the bean's scope, so a prototype bean gives a new instance
			// on each call.
			return applicationContext.getBean(names[0], serviceClass);
		}
		// When no bean has the type, creates and autowires a fresh instance that the context does
		// not keep, so each call builds another one.
		return applicationContext.getAutowireCapableBeanFactory().createBean(serviceClass);
	}
}

package pl.solrivo.hm.WebViewer.server.support;

import java.util.List;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.InstanceActionHandlerRegistry;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Adds every ActionHandler bean of the context to the gwt-dispatch registry
 * (gwt-dispatch 1.2.0 has a registry and a SpringDispatch, but nothing that fills the registry).
 */
public class ActionHandlerRegistrar implements InitializingBean {
	private static Logger log = Logger.getLogger(ActionHandlerRegistrar.class);

	private final InstanceActionHandlerRegistry registry;
	private final List<ActionHandler<?, ?>> handlers;

	public ActionHandlerRegistrar(InstanceActionHandlerRegistry registry, List<ActionHandler<?, ?>> handlers) {
		this.registry = registry;
		this.handlers = handlers;
	}

	@Override
	public void afterPropertiesSet() {
		for (ActionHandler<?, ?> handler : handlers) {
			registry.addHandler(handler);
		}
		log.info("Registered " + handlers.size() + " action handlers with the dispatch");
	}
}

package pl.solrivo.hm.WebViewer.server.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a gwt-dispatch ActionHandler as a Spring bean (found by component scanning);
 * ActionHandlerRegistrar registers every ActionHandler bean with the dispatch.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface ActionHandlerBean {
}

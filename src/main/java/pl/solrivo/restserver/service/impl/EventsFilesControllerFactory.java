/*
 * Chooses the events-file storage back end from the lanDevice.eventsStorageType property, which
 * falls back to local when the property is absent. The container injects the property value and
 * the Spring context into static fields. getEventsFilesController then looks up the matching bean
 * from the context on each call.
 */
package pl.solrivo.restserver.service.impl;

import com.allen_sauer.gwt.log.client.Log;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.EventsFilesController;

@Component
public class EventsFilesControllerFactory implements ApplicationContextAware {

    private static ApplicationContext applicationContext;
    private static String eventsStorageType;

    @Value("${lanDevice.eventsStorageType:local}")
    public void setEventsStorageType(String eventsStorageType) {
        EventsFilesControllerFactory.eventsStorageType = eventsStorageType;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public EventsFilesController getEventsFilesController() {
        EventsFilesController controller = null;

        // The value is trimmed but compared case-sensitively, so " s3 " selects S3 while "S3"
        // matches neither branch.
        if (eventsStorageType.trim().equals("s3")) {
            Log.info("Setting events storage to S3.");
            controller = applicationContext.getBean(AwsS3Controller.class);
        } else if (eventsStorageType.trim().equals("local")) {
            Log.info("Setting events storage to local.");
            controller = applicationContext.getBean(LocalFilesController.class);
        } else {
            // For any other value no bean is looked up, and the method returns null.
            Log.error("Wrong type or no events storage defined!");
        }

        return controller;
    }
}

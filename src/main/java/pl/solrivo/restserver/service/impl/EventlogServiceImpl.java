/*
 * Reads and writes event log records. Both read methods check for the admin role and then map DAO
 * entities to DTOs. The two public register methods take either a gateway-client event type or a
 * LAN-device event type. Both call one private method, which picks the stored source from
 * whichever type is present, stamps the current time and hands one new entity to the DAO.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * Implementation of EventlogService
 *
 */
@Service
public class EventlogServiceImpl implements EventlogService {

    /**
     * Shared by every instance and used only for debug and warning messages.
     */
    private static Logger log = Logger.getLogger(EventlogServiceImpl.class);

    private AuthenticationUtils authUtils;

    private EventlogDAO eventlogDAO;

    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
        this.authUtils = authUtils;
    }

    @Autowired
    @Required
    public void setEventlogDAO(EventlogDAO eventlogDAO) {
        this.eventlogDAO = eventlogDAO;
    }

    /**
     * See {@link EventlogService#getEventlogs()}
     */
    @Override
    public List<Eventlog> getEventlogs() throws InvalidSessionException {
        log.debug("start getEventlogs()");

        // The admin role check runs before the DAO is queried.
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<EventlogEntity> eventlogs = eventlogDAO.findEventlogs();
        // A null result from the DAO is passed back as null rather than an empty list; otherwise
        // every entity is converted with EventlogEntity.toDTOs.
        return eventlogs == null ? null : EventlogEntity.toDTOs(eventlogs);
    }

    /**
     * See {@link EventlogService#getEventlogs(Date, Date, EventlogSource, String, String, String)}
     */
    @Override
    public List<Eventlog> getEventlogs(Date dateFrom, Date dateTo,
            EventlogSource source, String macAddress, String ipAddress,
            String eventType) throws InvalidSessionException {
        log.debug("start getEventlogs(dateFrom="+dateFrom+", dateTo="+dateTo+", source="+source+", macAddress="+macAddress+", ipAddress="+ipAddress+", eventType="+eventType+")");

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        // All six filters go to the DAO unchanged, so how null or empty filters narrow the result
        // is decided there, not here.
        List<EventlogEntity> eventlogs = eventlogDAO.findEventlogs(dateFrom, dateTo, source, macAddress, ipAddress, eventType);
        return eventlogs == null ? null : EventlogEntity.toDTOs(eventlogs);
    }

    /**
     * See {@link EventlogService#registerEventlog(GCEventType, String, String, String, String)}
     */
    @Override
    @Transactional
    public void registerEventlog(GCEventType eventType, String sourceMac, String sourceIp, String status, String description) {
        // Passing null for the LAN-device type makes the private overload take its gateway-client
        // branch.
        this.registerEventlog(eventType, null, sourceMac, sourceIp, status, description);
    }

    /**
     * See {@link EventlogService#registerEventlog(LDEventType, String, String, String, String)}
     */
    @Override
    @Transactional
    public void registerEventlog(LDEventType eventType, String sourceMac, String sourceIp, String status, String description) {
        // Passing null for the gateway-client type makes the private overload fall through to the
        // LAN-device branch, so the source is stored as LD.
        this.registerEventlog(null, eventType, sourceMac, sourceIp, status, description);
    }

    private void registerEventlog(GCEventType gcEventType, LDEventType ldEventType, String sourceMac, String sourceIp, String status, String description) {
        log.debug("start registerEventlog(gcEventType="+gcEventType+", ldEventType="+ldEventType+", sourceMac="+sourceMac+", sourceIp="+sourceIp+", status="+status+", description="+description+")");

        EventlogEntity eventlog = new EventlogEntity();

        eventlog.setSourceMac(sourceMac);
        eventlog.setSourceIp(sourceIp);
        eventlog.setStatus(status);
        eventlog.setDescription(description);
        // The public overloads always set one of the two types to null, and the gateway-client
        // type is checked first. For example, GCEventType.CONNECT stores source GC with event type
        // CONNECT, while GCEventType.VIDEOSTREAM stores source VIEWER with event type VIDEOSTREAM.
        if (gcEventType != null) {
            if (gcEventType.equals(GCEventType.CLIENTICE) || gcEventType.equals(GCEventType.VIDEOSTREAM)) {
                eventlog.setSource(EventlogSource.VIEWER.name());
            } else {
                eventlog.setSource(EventlogSource.GC.name());
            }
            eventlog.setEventType(gcEventType.name());
        } else {
            eventlog.setSource(EventlogSource.LD.name());
            eventlog.setEventType(ldEventType.name());
        }
        // The timestamp comes from the server clock at registration time, not from any time
        // supplied by the device.
        eventlog.setTimestamp(new Date());

        EventlogEntity savedEventlog = eventlogDAO.createEventlogWithTransaction(eventlog);
        // A failed save only logs a warning; nothing is thrown back to the caller.
        if (savedEventlog == null) {
            log.warn("Eventlog has not been recoded!");
        }
    }
}

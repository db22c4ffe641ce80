/*
 * Writes event-log entities and reads them back, either all of them in timestamp order or through
 * a JPQL query built from whichever filters are non-null. Four native SQL reports count 'GC'
 * events per day or per hour. They right-join the calendar tables reportingdate and reportinghour,
 * so periods with no events still appear with a count of zero. Failures are logged and the method
 * returns null, except createEventlog, which returns its argument either way. The WithTransaction
 * method wraps createEventlog in a programmatic transaction from the injected
 * JpaTransactionManager.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.util.Utils;

@Repository
public class EventlogDAO
{
    /**
     * The log category is UserDAO's class name, so these messages are filed under that category.
     */
    private static Logger log = Logger.getLogger( UserDAO.class );

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private JpaTransactionManager txManager;

    /**
     * eventlog must not be null. Its dump() is called while the trace message is built, and that
     * happens even when trace logging is off. The argument is returned whether or not persist
     * succeeded, so the return value does not show failure.
     */
    public EventlogEntity createEventlog( EventlogEntity eventlog )
    {
        log.trace( "start createEventlog(eventlog=" + eventlog.dump() + ")" );
        try
        {
            em.persist( eventlog );
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception creating eventlog: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return eventlog;
    }

    /**
     * PROPAGATION_REQUIRED joins a thread-bound transaction if one exists, otherwise it starts
     * one. Commit runs even if createEventlog caught an error, and errors from commit itself reach
     * the caller.
     */
    public EventlogEntity createEventlogWithTransaction( EventlogEntity eventlog )
    {
        log.debug( "start createEventlogWithTransaction(eventlog=" + eventlog + ")" );
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName( "create eventlog transaction" );
        def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRED );
        TransactionStatus status = txManager.getTransaction( def );
        EventlogEntity result = createEventlog( eventlog );
        txManager.commit( status );
        return result;
    }

    /**
     * Returns all entries, oldest first. Null means the query failed.
     */
    public List<EventlogEntity> findEventlogs()
    {
        log.debug( "start findEventlogs()" );
        List<EventlogEntity> eventlogs = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select el from EventlogEntity el " );
            inquiry.append( "order by el.timestamp " );
            Query query = em.createQuery( inquiry.toString() );
            eventlogs = ( List<EventlogEntity> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding eventlogs: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "findEventlogs result size: " + ( eventlogs == null ? null : eventlogs.size() ) );
        return eventlogs;
    }

    /**
     * Every argument is optional, and null means "do not filter on this". Entries come back newest
     * first. Null means the query failed, and an empty list means nothing matched.
     */
    public List<EventlogEntity> findEventlogs( Date dateFrom, Date dateTo, EventlogSource source, String macAddress, String ipAddress, String eventType )
    {
        log.debug( "start findEventlogs(" +
                "startDate=" + dateFrom +
                ", endDate=" + dateTo +
                ", source=" + source +
                ", macAddress=" + macAddress +
                ", ipAddress=" + ipAddress +
                ", eventType=" + eventType +
                ")" );
        List<EventlogEntity> eventlogs = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select el from EventlogEntity el " );
            // Each clause ends with a space, so joining them with "and " always yields valid JPQL
            // spacing.
            List<String> whereElements = new ArrayList<String>();
            if ( dateFrom != null )
            {
                whereElements.add( "el.timestamp >= :dateFrom " );
            }
            if ( dateTo != null )
            {
                whereElements.add( "el.timestamp <= :dateTo " );
            }
            if ( source != null )
            {
                whereElements.add( "el.source = :source " );
            }
            if ( macAddress != null )
            {
                whereElements.add( "el.sourceMac like lower(:sourceMacAddress) " );
            }
            if ( ipAddress != null )
            {
                whereElements.add( "el.sourceIp like lower(:sourceIpAddress) " );
            }
            if ( eventType != null )
            {
                whereElements.add( "el.eventType = :eventType " );
            }
            // Example: with only dateFrom and source given, the query becomes "select el from
            // EventlogEntity el where el.timestamp >= :dateFrom and el.source = :source order by
            // el.timestamp desc ". With no filters, the where keyword is left out entirely.
            if ( !whereElements.isEmpty() )
            {
                inquiry.append( "where " );
                boolean firstWhere = true;
                for ( String whereElement : whereElements )
                {
                    if ( firstWhere )
                    {
                        inquiry.append( whereElement );
                        firstWhere = false;
                    }
                    else
                    {
                        inquiry.append( "and " ).append( whereElement );
                    }
                }
            }
            inquiry.append( "order by el.timestamp desc " );
            Query query = em.createQuery( inquiry.toString() );
            // Parameters are bound under exactly the same null checks as the clauses above.
            // Binding a name that is absent from the query, or leaving a present one unbound,
            // makes the query fail, so the two blocks must change together.
            if ( dateFrom != null )
            {
                // TemporalType.TIMESTAMP keeps the time of day in the comparison. dateFrom passes
                // through Utils.adjustTime with 0, 0, 0, 0 and dateTo with 23, 59, 59, 999.
                query.setParameter( "dateFrom", Utils.adjustTime( dateFrom, 0, 0, 0, 0 ), TemporalType.TIMESTAMP );
            }
            if ( dateTo != null )
            {
                query.setParameter( "dateTo", Utils.adjustTime( dateTo, 23, 59, 59, 999 ), TemporalType.TIMESTAMP );
            }
            if ( source != null )
            {
                // The source column is compared against the enum constant's name string.
                query.setParameter( "source", source.name() );
            }
            if ( macAddress != null )
            {
                // The value is wrapped in % for a substring match, and lower() in the clause
                // lowercases only this pattern, not the stored column. Example: "AA:bb" becomes
                // "%aa:bb%". Any % or _ typed by the caller also act as LIKE wildcards.
                query.setParameter( "sourceMacAddress", "%" + macAddress + "%" );
            }
            if ( ipAddress != null )
            {
                query.setParameter( "sourceIpAddress", "%" + ipAddress + "%" );
            }
            if ( eventType != null )
            {
                query.setParameter( "eventType", eventType );
            }
            eventlogs = ( List<EventlogEntity> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding eventlogs: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "findEventlogs result size: " + ( eventlogs == null ? null : eventlogs.size() ) );
        return eventlogs;
    }
    
    
    
    /**
     * Counts ICESETUP events with source GC and status OK for each calendar day. Each row is an
     * Object[] holding the date_date value and its count.
     */
    public List<Object[]> getDailyIceSessionSetUpCount( Date dateFrom, Date dateTo )
    {
        log.debug( "start getDailyIceSessionSetUpCount(dateFrom=" +dateFrom+", dateTo="+dateTo+")" );
        List<Object[]> result = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select date_date, count(event_id) from eventlog " );
            // The right outer join keeps every reportingdate row, and the event filters sit in the
            // ON clause rather than WHERE. A day without matching events therefore still yields a
            // row, and count(event_id) gives 0 for it because event_id is null. Example: two
            // events on day 1 and one on day 3, over days 1 to 3, gives (1, 2), (2, 0), (3, 1).
            inquiry.append( "right outer join reportingdate on date_date = date(timestamp) " );
            inquiry.append( "and event_type = 'ICESETUP' " );
            inquiry.append( "and source = 'GC' " );
            inquiry.append( "and status = 'OK' " );
            inquiry.append( "where " );
            // With no dateFrom, the range starts at the date of the earliest matching event. If no
            // such event exists, min returns null, the comparison is never true, and the result is
            // empty.
            if ( dateFrom == null )
            {
                inquiry.append( "date_date >= date((select min(timestamp) from eventlog where event_type = 'ICESETUP' and source = 'GC' and status = 'OK')) " );
            }
            else
            {
                inquiry.append( "date_date >= :dateFrom " );
            }
            // With no dateTo, the range ends at today's date by the database clock.
            if ( dateTo == null )
            {
                inquiry.append( " and date_date <= date(now()) " );
            }
            else
            {
                inquiry.append( " and date_date <= :dateTo " );
            }
            // There is no order by, so row order is left to the database.
            inquiry.append( "group by date_date " );
            log.debug("created query: "+inquiry.toString());
            // This is native SQL, so it uses table and column names, not entity fields.
            Query query = em.createNativeQuery( inquiry.toString() );
            if ( dateFrom != null )
            {
                query.setParameter( "dateFrom", dateFrom );
            }
            if ( dateTo != null )
            {
                query.setParameter( "dateTo", dateTo );
            }
            result = ( List<Object[]> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Error occured counting daily ICE session set up: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "exit getDailyIceSessionSetUpCount(): " + (result == null ? null : result.size()));
        return result;
    }
    
    /**
     * Counts matching ICESETUP events for each hour listed in reportinghour, on the calendar day
     * of date. The day filter also sits in the ON clause, so hours without events appear with 0.
     * date is always bound and has no null branch.
     */
    public List<Object[]> getHourlyIceSessionSetUpCount( Date date )
    {
        log.debug( "start getHourlyIceSessionSetUpCount(date=" + date + ")" );
        List<Object[]> result = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select hour, count(event_id) from eventlog " );
            inquiry.append( "right outer join reportinghour on hour = hour(timestamp) " );
            inquiry.append( "and event_type = 'ICESETUP' " );
            inquiry.append( "and source = 'GC' " );
            inquiry.append( "and status = 'OK' " );
            inquiry.append( "and date(timestamp) = date(:date) " );
            inquiry.append( "group by hour; " );
            Query query = em.createNativeQuery( inquiry.toString() );
            query.setParameter( "date", date );
            result = ( List<Object[]> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Error occured counting hourly ICE session set up: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "exit getHourlyIceSessionSetUpCount(): " + ( result == null ? null : result.size() ) );
        return result;
    }
    
    
    
    /**
     * Built the same way as getDailyIceSessionSetUpCount, but it counts CONNECT events from source
     * GC and applies no status filter, in both the join and the default start date.
     */
    public List<Object[]> getDailyGatewayClientConnectionsCount( Date dateFrom, Date dateTo )
    {
        log.debug( "start getDailyGatewayClientConnectionsCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")" );
        List<Object[]> result = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select date_date, count(event_id) from eventlog " );
            inquiry.append( "right outer join reportingdate on date_date = date(timestamp) " );
            inquiry.append( "and event_type = 'CONNECT' " );
            inquiry.append( "and source = 'GC' " );
            inquiry.append( "where " );
            if ( dateFrom == null )
            {
                inquiry.append( "date_date >= date((select min(timestamp) from eventlog where event_type = 'CONNECT' and source = 'GC')) " );
            }
            else
            {
                inquiry.append( "date_date >= :dateFrom " );
            }
            if ( dateTo == null )
            {
                inquiry.append( " and date_date <= date(now()) " );
            }
            else
            {
                inquiry.append( " and date_date <= :dateTo " );
            }
            inquiry.append( "group by date_date " );
            log.debug( "created query: " + inquiry.toString() );
            Query query = em.createNativeQuery( inquiry.toString() );
            if ( dateFrom != null )
            {
                query.setParameter( "dateFrom", dateFrom );
            }
            if ( dateTo != null )
            {
                query.setParameter( "dateTo", dateTo );
            }
            result = ( List<Object[]> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Error occured counting daily gateway client connections: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "exit getDailyGatewayClientConnectionsCount(): " + ( result == null ? null : result.size() ) );
        return result;
    }
    
    /**
     * The hourly counterpart for CONNECT events from source GC on one day, with no status filter.
     * Every reportinghour row appears, with 0 where no connections occurred.
     */
    public List<Object[]> getHourlyGatewayClientConnectionsCount( Date date )
    {
        log.debug( "start getHourlyGatewayClientConnectionsCount(date=" + date + ")" );
        List<Object[]> result = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select hour, count(event_id) from eventlog " );
            inquiry.append( "right outer join reportinghour on hour = hour(timestamp) " );
            inquiry.append( "and event_type = 'CONNECT' " );
            inquiry.append( "and source = 'GC' " );
            inquiry.append( "and date(timestamp) = date(:date) " );
            inquiry.append( "group by hour; " );
            Query query = em.createNativeQuery( inquiry.toString() );
            query.setParameter( "date", date );
            result = ( List<Object[]> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Error occured counting hourly gateway client connections: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        log.debug( "exit getHourlyGatewayClientConnectionsCount(): " + ( result == null ? null : result.size() ) );
        return result;
    }

}

/*
 * Stores, updates, looks up and deletes event-notification rows through a JPA EntityManager,
 * matching on LAN device id, token and notification type. Each method catches persistence
 * failures, logs them, and returns null, false or 0 instead of throwing, so callers must check the
 * return value. The plain methods expect a transaction to be active already. Each WithTransaction
 * variant gets one from the injected JpaTransactionManager, calls its plain counterpart and
 * commits. Notification types are stored and compared as their enum name() string.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.service.impl.EventNotificationType;

@Repository
public class EventNotificationDAO
{
    /**
     * The log category is EventNotificationEntity's class name, so all messages from this DAO are
     * filed under that category.
     */
    private static Logger log = Logger.getLogger( EventNotificationEntity.class );

    /**
     * Spring injects a shared proxy here, so every call uses the persistence context of whatever
     * transaction is bound to the current thread.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Only the WithTransaction methods use this, to begin and commit transactions
     * programmatically.
     */
    @Autowired
    private JpaTransactionManager txManager;

    /**
     * On success the same instance is returned, now managed. Any Exception is caught and turns
     * into a null return, including the error persist raises when no transaction is active. The
     * insert itself may be delayed until flush or commit, so database constraint errors can
     * surface later, outside this method.
     */
    public EventNotificationEntity createEventNotification( EventNotificationEntity eventNotification )
    {
        log.debug( "start createEventNotification(eventNotification=" + eventNotification + ")" );
        try
        {
            em.persist( eventNotification );
        }
        catch ( Exception re )
        {
            log.error( "Exception creating event notification: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
            eventNotification = null;
        }
        return eventNotification;
    }

    /**
     * With PROPAGATION_REQUIRED, getTransaction joins a transaction already bound to the thread or
     * starts a new one. Commit only really commits when this call started the transaction;
     * otherwise the outer transaction decides.
     */
    public EventNotificationEntity createEventNotificationWithTransaction( EventNotificationEntity eventNotification )
    {
        log.debug( "start createEventNotificationWithTransaction(eventNotification=" + eventNotification + "." );
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName( "createEventNotification transaction" );
        def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRED );
        TransactionStatus status = txManager.getTransaction( def );
        // createEventNotification swallows its own errors, so commit runs even when it returned
        // null. Exceptions thrown by getTransaction or commit reach the caller.
        EventNotificationEntity result = createEventNotification( eventNotification );
        txManager.commit( status );
        return result;
    }

    /**
     * merge copies the state of a possibly detached entity onto a managed instance and returns
     * that instance. Callers must keep working with the returned object, not the argument. The
     * result is null when merge throws.
     */
    public EventNotificationEntity updateEventNotification( EventNotificationEntity eventNotification )
    {
        log.debug( "start updateEventNotification(eventNotification=" + eventNotification + ")" );
        EventNotificationEntity mergedEventNotification = null;
        try
        {
            mergedEventNotification = em.merge( eventNotification );
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception updating event notification: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return mergedEventNotification;
    }

    /**
     * The JPQL follows the lanDevice association to its lanDeviceId. A device with no
     * notifications gives an empty list; null means the query failed.
     */
    public List<EventNotificationEntity> findEventNotificationsByLanDeviceId( Integer lanDeviceId )
    {
        log.debug( "start findEventNotificationsByLanDeviceId(lanDeviceId=" + lanDeviceId + ")" );
        List<EventNotificationEntity> eventNotifications = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select en from EventNotificationEntity en " );
            inquiry.append( "where en.lanDevice.lanDeviceId = :lanDeviceId " );
            Query query = em.createQuery( inquiry.toString() );
            query.setParameter( "lanDeviceId", lanDeviceId );
            eventNotifications = ( List<EventNotificationEntity> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding event notifications by lanDeviceId=" + lanDeviceId + "." );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return eventNotifications;
    }
    
    /**
     * Same as the lookup by device id, narrowed to one notification type. notificationType must
     * not be null, because both the try and the catch call name() on it.
     */
    public List<EventNotificationEntity> findEventNotificationsByLanDeviceIdAndType( Integer lanDeviceId, EventNotificationType notificationType )
    {
        log.debug( "start findEventNotificationsByLanDeviceId(lanDeviceId=" + lanDeviceId + ")" );
        List<EventNotificationEntity> eventNotifications = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select en from EventNotificationEntity en " );
            inquiry.append( "where en.lanDevice.lanDeviceId = :lanDeviceId " );
            inquiry.append( "and en.notificationType = :notificationType " );
            Query query = em.createQuery( inquiry.toString() );
            query.setParameter( "lanDeviceId", lanDeviceId );
            // The type is bound as its enum name string, so the column is compared against text
            // such as the constant's name.
            query.setParameter("notificationType", notificationType.name());
            eventNotifications = ( List<EventNotificationEntity> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding event notifications by lanDeviceId=" + lanDeviceId + " and notificationType=" +notificationType.name()+ "." );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return eventNotifications;
    }

    /**
     * Returns every row carrying this token, across all devices. The list is empty when nothing
     * matches and null when the query fails.
     */
    public List<EventNotificationEntity> findEventNotificationsByToken( String token )
    {
        log.debug( "start findEventNotificationsByToken(token=" + token + ")" );
        List<EventNotificationEntity> eventNotifications = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select en from EventNotificationEntity en " );
            inquiry.append( "where en.token = :token " );
            Query query = em.createQuery( inquiry.toString() );
            query.setParameter( "token", token );
            eventNotifications = ( List<EventNotificationEntity> ) query.getResultList();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding evet notifications by token=" + token + "." );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return eventNotifications;
    }

    /**
     * getSingleResult expects exactly one row. No match raises NoResultException, logged at info.
     * Several matches raise NonUniqueResultException, which the RuntimeException handler catches.
     * Both cases return null, so null does not tell them apart.
     */
    public EventNotificationEntity findEventNotificationsByLanDeviceIdAndToken( Integer lanDeviceId, String token )
    {
        log.debug( "start findEventNotificationsByLanDeviceIdAndToken(lanDeviceId=" + lanDeviceId + ", token=" + token + ")" );
        EventNotificationEntity eventNotification = null;
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "select en from EventNotificationEntity en " );
            inquiry.append( "where en.lanDevice.lanDeviceId = :lanDeviceId " );
            inquiry.append( "and en.token = :token " );
            Query query = em.createQuery( inquiry.toString() );
            query.setParameter( "lanDeviceId", lanDeviceId );
            query.setParameter( "token", token );
            eventNotification = ( EventNotificationEntity ) query.getSingleResult();
        }
        catch ( NoResultException nre )
        {
            log.info( "No event notification found for lanDeviceId=" + lanDeviceId + " and token=" + token + "." );
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception occured finding evet notification by lanDeviceId=" + lanDeviceId + " and token=" + token + "." );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
        }
        return eventNotification;
    }

    /**
     * remove only accepts a managed entity, so merge first attaches the argument, which may be
     * detached, and the managed copy is removed. True means only that remove did not throw; the
     * DELETE itself may run at flush or commit.
     */
    public boolean removeEventNotification( EventNotificationEntity eventNotification )
    {
        log.debug( "start removeEventNotification(eventNotification=" + eventNotification + ")" );
        try
        {
            em.remove( em.merge( eventNotification ) );
            return true;
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception removing event notification: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Uses the same transaction pattern as createEventNotificationWithTransaction. Commit runs
     * even when removeEventNotification returned false.
     */
    public boolean removeEventNotificationWithTransaction( EventNotificationEntity eventNotification )
    {
        log.debug( "start removeEventNotificationWithTransaction(eventNotification=" + eventNotification + "." );
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName( "removeEventNotification transaction" );
        def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRED );
        TransactionStatus status = txManager.getTransaction( def );
        boolean result = removeEventNotification( eventNotification );
        txManager.commit( status );
        return result;
    }

    /**
     * A bulk JPQL delete runs straight against the database and returns the number of deleted
     * rows. Entities already loaded in the persistence context are not updated by it. It needs an
     * active transaction. A failure returns 0, the same value as "no token matched".
     */
    public int removeEventNotifications( Set<String> tokens )
    {
        log.debug( "start removeEventNotifications(tokens=" + tokens + ")" );
        try
        {
            Query query = em.createQuery( "delete from EventNotificationEntity en where en.token in (:tokens)" );
            query.setParameter( "tokens", tokens );
            return query.executeUpdate();
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception removing event notification: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Deletes rows that match both the token and the type name. It returns true only when exactly
     * one row was deleted. Zero rows gives false, and so does two or more, even though those rows
     * are deleted.
     */
    public boolean removeEventNotificationByEventNotificationTypeAndToken( EventNotificationType eventNotificationType, String token )
    {
        log.debug( "start removeEventNotifications(eventNotificationType=" + eventNotificationType + ", token=" + token + ")" );
        try
        {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append( "delete from EventNotificationEntity en where en.token = (:token)" );
            inquiry.append( "and en.notificationType = :eventNotificationType " );
            Query query = em.createQuery( inquiry.toString() );
            query.setParameter( "token", token );
            query.setParameter( "eventNotificationType", eventNotificationType.name() );
            if ( query.executeUpdate() == 1 )
            {
                return true;
            }
            return false;
        }
        catch ( RuntimeException re )
        {
            log.error( "Exception removing event notification: " + re.getMessage() );
            if ( log.isDebugEnabled() )
            {
                re.printStackTrace();
            }
            return false;
        }
    }

}

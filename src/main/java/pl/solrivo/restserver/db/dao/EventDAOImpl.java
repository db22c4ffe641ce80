/*
 * Spring repository that stores, updates and queries EventEntity rows through an injected JPA
 * EntityManager, building each JPQL string with a StringBuilder and binding named parameters. Most
 * reads skip soft-deleted rows by testing the deleted flag, and some also require that the owning
 * lanDevice is not deleted. The aggregates give counts, byte sums, maximum and average video
 * sizes, either for all events, for one user (reached through lanDevice.user.id) or for one
 * device. Only creating, merging and bulk soft-deleting run under @Transactional. Each method
 * wraps its database call in a catch of RuntimeException that logs and returns null or zero
 * instead of throwing, so callers must check results.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.main.EventEntity;

@Repository
public class EventDAOImpl implements EventDAO
{
	private static Logger log = Logger.getLogger(EventDAOImpl.class);
	
	@PersistenceContext
	private EntityManager em;
	@Autowired
	private JpaTransactionManager txManager;
	
	@Override
	@Transactional
	public EventEntity createEvent(EventEntity event) 
	{
		// The event is concatenated into the message before debug() runs, so its toString is
		// called even when debug logging is off.
		log.debug("start createEvent("+event+")");
		try
		{
			// persist makes the passed instance itself managed, so the returned object is the
			// argument, with any generated id filled in once the provider assigns it. Errors that
			// only appear when the transaction flushes at commit happen after this try block and
			// reach the caller as exceptions rather than as a null return.
			em.persist(event);
		}
		catch(RuntimeException re)
		{
			log.error("Exception creating event: " +re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
			// Null return tells the caller the persist call itself failed.
			return null;
		}
		return event;
	}
	
	@Override
	public EventEntity findEventById(Integer eventId) 
	{
		log.debug("start findEventById(id="+eventId+")");
		EventEntity event = null;
		try
		{
			StringBuilder inquiry = new StringBuilder("select ee from EventEntity ee ");
			inquiry.append("where ee.eventId = :eventId ");
			inquiry.append("and ee.deleted = false");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("eventId", eventId);
			// getSingleResult throws NoResultException when nothing matches, which becomes a null
			// return. Any other failure, such as NonUniqueResultException, is logged as an error
			// and also returns null.
			event = (EventEntity)query.getSingleResult();
		}
		catch(NoResultException nre)
		{
			log.debug("Not found event for id "+eventId);
		}
		catch(RuntimeException re)
		{
			log.error("Error finding event by id="+eventId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return event;
	}
	
	@Override
	public EventEntity findEventByIdAndUserId(Integer eventId, Integer userId)
	{
		log.debug("start findEventByIdAndUserId(eventId="+eventId+", userId="+userId+")");
		EventEntity event = null;
		try
		{
			StringBuilder inquiry = new StringBuilder("select ee from EventEntity ee ");
			inquiry.append("where ee.eventId = :eventId ");
			// Scopes the lookup to events whose device belongs to the given user; there is no
			// deleted clause, so soft-deleted events can be returned here, unlike findEventById.
			inquiry.append("and ee.lanDevice.user.id = :userId");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("eventId", eventId);
			query.setParameter("userId", userId);
			event = (EventEntity)query.getSingleResult();
		}
		catch(NoResultException nre)
		{
			log.debug("Not found event for id "+eventId+" and user id "+userId);
		}
		catch(RuntimeException re)
		{
			log.error("Error finding event by id="+eventId+" and user id="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return event;
	}
	
	@Override
	@Transactional
	public EventEntity updateEvent(EventEntity event)
	{
		log.debug("start updateEvent: "+event);
		EventEntity mergedEvent = null;
		try
		{
			// merge copies the state of a possibly detached argument onto a managed instance and
			// returns that instance. The argument itself stays unmanaged, so callers must keep
			// using the returned object. Null is returned when merge fails.
			mergedEvent = em.merge(event); 
		}
		catch(RuntimeException re)
		{
			log.error("Exception updating event: " +re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedEvent;
	}

	@Override
	public List<EventEntity> findEventsByUserId(Integer userId) 
	{
		log.debug("start findEventsByUserId("+userId+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.user.id = :userId ");
			inquiry.append("and ee.lanDevice.deleted = false ");
			// Correlated subquery that keeps an event only when its device's product has the
			// PLAYBACK feature set to the string 'ON'.
			inquiry.append("and 'ON'=(select featureValue from ProductfeatureEntity pfe where pfe.product.id = ee.lanDevice.product.id and feature.featureCode='PLAYBACK')");
			inquiry.append("and ee.deleted = false ");
			// Ascending by dateEvent, so the oldest event comes first.
			inquiry.append("order by ee.dateEvent ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			// getResultList returns an empty list when nothing matches; null is returned only
			// after a caught failure.
			events = query.getResultList();
		}
		catch(RuntimeException re)
		{
			log.error("Exception occured finding events for user id "+userId+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return events;
	}
	
	@Override
	public List<EventEntity> findEvents(Integer userId, Integer lanDeviceId, Date startRange, Date endRage)
	{
		log.debug("start findEvents(userId="+userId+", lanDeviceId="+lanDeviceId+", startRange="+startRange+", endRage="+endRage+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.user.id = :userId ");
			inquiry.append("and ee.lanDevice.deleted = false ");
			inquiry.append("and ee.deleted = false ");
			// With a device id the query matches that device only; without one it falls back to
			// the PLAYBACK='ON' product filter. For example, lanDeviceId=5, startRange=null and
			// endRage set gives the clauses device = 5 and dateEvent <= endRage, with no PLAYBACK
			// check.
			if(lanDeviceId != null){
				inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");
			}
			else{
				inquiry.append("and 'ON'=(select featureValue from ProductfeatureEntity pfe where pfe.product.id = ee.lanDevice.product.id and feature.featureCode='PLAYBACK')");
			}
			if(startRange != null){
				inquiry.append("and ee.dateEvent >= :startRange ");
			}
			if(endRage != null){
				inquiry.append("and ee.dateEvent <= :endRage ");
			}
			inquiry.append("order by ee.dateEvent ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			// These bindings must mirror the clauses appended above. Binding a name the query does
			// not contain, or leaving a named parameter unbound, makes the query fail, and this
			// method then returns null.
			if(lanDeviceId != null){
				query.setParameter("lanDeviceId", lanDeviceId);
			}
			if(startRange != null){
				query.setParameter("startRange", startRange);
			}
			if(endRage != null){
				query.setParameter("endRage", endRage);
			}	
			
			events = query.getResultList();
		}
		catch(RuntimeException re)
		{
			log.error("Exception occured finding events for user id "+userId+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return events;
	}

	@Override
	public Long countCurrentlyStoredEvents() 
	{
		log.debug("start countCurrentlyStoredEvents()");
		Long result = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ee) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			// count() in JPQL yields a Long, so this cast matches the query result type.
			result = (Long) query.getSingleResult(); 
		}
		catch(RuntimeException re)
		{
			log.error("Error occured counting currently sored events: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.debug("exit countCurrentlyStoredEvents(): "+result);
		return result;
	}

	@Override
	public Long countRecordedImageContentSize() 
	{
		log.debug("start countRecordedImageContentSize()");
		Long result = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			
			inquiry.append("select sum(ee.imageFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			result = (Long) query.getSingleResult();
			// sum over zero matching rows gives null, so it is normalised to 0. A failed query
			// still leaves result null.
			result = result == null ? 0l : result;
		}
		catch(RuntimeException re)
		{
			log.error("Error occured counting recorded image consent size: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.debug("exit countRecordedImageContentSize(): "+result);
		return result;
	}

	@Override
	public Long countRecordedVideoContentSize() 
	{
		log.debug("start countRecordedVideoContentSize()");
		// Starts at 0L instead of null, so a failed query returns 0 here, whereas the image-size
		// sum returns null on failure.
		Long result = 0L;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			// JPQL sum over an integral field is returned as Long, which is why this cast is to
			// Long.
			result = (Long) query.getSingleResult();
			result = result == null ? 0l : result;
		}
		catch(RuntimeException re)
		{
			log.error("Error occured counting recorded video consent size: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.debug("exit countRecordedVideoContentSize(): "+result);
		return result;
	}

	@Override
	public Integer getMaximumSizeOfStoredVideo() 
	{
		log.debug("start getMaximumSizeOfStoredVideo()");
		Integer result = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select max(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			// Events whose video is flagged deleted are left out, so only videos still marked as
			// stored are considered.
			inquiry.append("and ee.deletedVideo = false ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			// JPQL max returns the field's own type rather than widening it, so this cast depends
			// on videoFileSize being mapped as Integer.
			result = (Integer) query.getSingleResult();
			// No qualifying rows makes max return null, which is reported as 0.
			result = result == null ? 0 : result;
		}
		catch(RuntimeException re)
		{
			log.error("Error occured retrieving maximum size of stored video: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.debug("exit getMaximumSizeOfStoredVideo(): "+result);
		return result;
	}

	@Override
	public Double getAverageSizeOfStoredVideo() 
	{
		log.debug("start getAverageSizeOfStoredVideo()");
		Double result = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select avg(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			inquiry.append("and ee.deletedVideo = false ");
			
			Query query = (Query) em.createQuery(inquiry.toString());
			// JPQL avg always returns a Double; with no qualifying rows it returns null, which is
			// reported as 0.0.
			result = (Double) query.getSingleResult();
			result = result == null ? 0.0 : result;
		}
		catch(RuntimeException re)
		{
			log.error("Error occured retrieving average size odf stored video: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.debug("exit getAverageSizeOfStoredVideo(): "+result);
		return result;
	}

	@Override
	public EventEntity findLastEventByLanDeviceId(Integer lanDeviceId)
	{
		log.debug("start findLastEventByLanDeviceId(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
			// Sorting newest first and keeping one row selects the most recent event for the
			// device. No deleted clause is applied, so a soft-deleted event can be returned.
			inquiry.append("order by ee.dateEvent desc ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			query.setFirstResult(0);
			query.setMaxResults(1);
			events = query.getResultList();
		}
		catch(NoResultException nre)
		{
			log.debug("Not found las event by lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding last event by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		// An empty list means the device has no events and maps to null.
		return events.isEmpty() ? null : events.get(0);
	}	
	
	@Override
	public Long sumUserVideoFileSize(Integer userId)
	{
		log.debug("start sumUserVideoFileSize(userId="+userId+")");
		Long size = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			inquiry.append("and ee.deletedVideo = false ");
			// Sums only the events of one user that are neither deleted nor have a deleted video;
			// no rows gives 0 and a failure gives null.
			inquiry.append("and ee.lanDevice.user.id = :userId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			size =(Long) query.getSingleResult();
			log.debug("exit sumUserVideoFileSize(userId="+userId+"): "+size);
			// The return sits inside the try, so only the catch branch can produce null.
			return size == null ? 0l : size;
		}
		catch(RuntimeException re)
		{
			log.error("Error suming size of video files for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public Long sumDeviceVideoFileSize(Integer lanDeviceId) 
	{
		log.debug("start sumDeviceVideoFileSize(lanDeviceId="+lanDeviceId+")");
		Long size = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			inquiry.append("and ee.deletedVideo = false ");
			// Same as the per-user sum but scoped to a single device by lanDeviceId.
			inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			size =(Long) query.getSingleResult();
			log.debug("exit sumDeviceVideoFileSize(lanDeviceId="+lanDeviceId+"): "+size);
			return size == null ? 0l : size;
		}
		catch(RuntimeException re)
		{
			log.error("Error suming size of video files for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public Long countUserEvents(Integer userId) 
	{
		log.debug("start countUserEvents(userId="+userId+")");
		Long count = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ee) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			// Counts non-deleted events across all devices of the user. Device deletion is not
			// checked, unlike findEventsByUserId.
			inquiry.append("and ee.lanDevice.user.id = :userId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			count =(Long) query.getSingleResult();
			log.debug("exit countEvents(userId="+userId+"): "+count);
			return count == null ? 0l : count;
		}
		catch(RuntimeException re)
		{
			log.error("Error counting events for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public Long countDeviceEvents(Integer lanDeviceId) 
	{
		log.debug("start countDeviceEvents(lanDeviceId="+lanDeviceId+")");
		Long count = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ee) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			// Counts non-deleted events of one device, whether or not the device itself is flagged
			// deleted.
			inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			count =(Long) query.getSingleResult();
			log.debug("exit countDeviceEvents(lanDeviceId="+lanDeviceId+"): "+count);
			return count == null ? 0l : count;
		}
		catch(RuntimeException re)
		{
			log.error("Error counting events for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public List<EventEntity> findUserEventsWithVideo(Integer userId)
	{
		log.debug("start findUserEventsWithVideo(userId="+userId+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.user.id = :userId ");
			inquiry.append("and ee.videoFileSize <> NULL ");
			// The size must be positive, so events whose video size is null or zero are excluded.
			inquiry.append("and ee.videoFileSize > 0 ");
			inquiry.append("and ee.deletedVideo = false ");
			inquiry.append("and ee.deleted = false ");
			// Oldest first, so callers walking the list meet the earliest recordings first.
			inquiry.append("order by ee.dateEvent asc ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);

			events = query.getResultList();
			// An empty list is returned when nothing matches; null comes back only after a caught
			// failure.
			return events; 
		}
		catch(NoResultException nre)
		{
			log.debug("Not found any events with video by userId="+userId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding events with video by userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return null;		
	}
	
	@Override
	public List<EventEntity> findDeviceEventsWithVideo(Integer lanDeviceId)
	{
		log.debug("start findDeviceEventsWithVideo(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and ee.videoFileSize <> NULL ");
			inquiry.append("and ee.videoFileSize > 0 ");
			inquiry.append("and ee.deletedVideo = false ");
			inquiry.append("and ee.deleted = false ");
			inquiry.append("order by ee.dateEvent asc ");
			
			Query query = em.createQuery(inquiry.toString());
			// Same selection as findUserEventsWithVideo but scoped to one device rather than to
			// all of a user's devices.
			query.setParameter("lanDeviceId", lanDeviceId);

			events = query.getResultList();
			return events; 
		}
		catch(NoResultException nre)
		{
			log.debug("Not found any events with video by lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding events with video by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return null;		
	}	
	
	@Override
	public List<EventEntity> findDeviceDeletedEventsWithVideo(Integer lanDeviceId)
	{
		log.debug("start findDeviceEventsWithVideo(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and ee.videoFileSize <> NULL ");
			inquiry.append("and ee.videoFileSize > 0 ");
			inquiry.append("and ee.deletedVideo = false ");
			// Selects events already soft-deleted whose deletedVideo flag is still false and whose
			// video size is positive, the opposite of the previous method's deleted filter.
			inquiry.append("and ee.deleted = true ");
			inquiry.append("order by ee.dateEvent asc ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);

			events = query.getResultList();
			return events; 
		}
		catch(NoResultException nre)
		{
			log.debug("Not found any events with video by lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding events with video by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return null;		
	}	
	
	@Override
	public List<EventEntity> findUserEvents(Integer userId, Integer limit)
	{
		log.debug("start findEvents(userId="+userId+", limit="+limit+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.user.id = :userId ");
			inquiry.append("and ee.deleted = false ");
			// Ascending order means the limit keeps the oldest events, not the newest.
			inquiry.append("order by ee.dateEvent asc ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setFirstResult(0);
			// setMaxResults unboxes limit, so a null limit raises NullPointerException and a
			// negative one IllegalArgumentException; both are caught and give null.
			query.setMaxResults(limit);

			events = query.getResultList();
			return events; 
		}
		catch(NoResultException nre)
		{
			log.debug("Not found any events for userId="+userId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding events for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public List<EventEntity> findDeviceEvents(Integer lanDeviceId, Integer limit)
	{
		log.debug("start findDeviceEvents(lanDeviceId="+lanDeviceId+", limit="+limit+")");
		List<EventEntity> events = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ee from EventEntity ee ");
			inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and ee.deleted = false ");
			// Oldest first, capped by limit exactly as in findUserEvents.
			inquiry.append("order by ee.dateEvent asc ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			query.setFirstResult(0);
			// As in findUserEvents, a null or negative limit ends in the catch block and a null
			// return.
			query.setMaxResults(limit);

			events = query.getResultList();
			return events; 
		}
		catch(NoResultException nre)
		{
			log.debug("Not found any events for lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error finding events for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return null;
	}
	
	
	@Override
	public EventEntity getActiveEvent(Integer lanDeviceId)  
	{
		// Logs at info level, unlike the other lookups, so every call is recorded on entry and
		// exit.
		log.info("start getActiveEvent(lanDeviceId="+lanDeviceId+")");
		EventEntity event = null;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select e from EventEntity e ");
			inquiry.append("where e.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and e.deleted = false ");
			// An event counts as active when a stop time has been requested, that time is still in
			// the future and no actual stop is recorded. For example, a stop requested at 12:05
			// with the server clock at 12:00 and dateStopped null is active.
			inquiry.append("and e.dateStopRequested is not null ");
			inquiry.append("and e.dateStopRequested > :now ");
			inquiry.append("and e.dateStopped is null ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			// now is the server's clock at the moment of the call, so the same row stops matching
			// once dateStopRequested has passed.
			query.setParameter("now", new Date());
			
			// If more than one event on the device matches, NonUniqueResultException is caught as
			// a RuntimeException, logged as an error, and null is returned.
			event = (EventEntity)query.getSingleResult();
		}
		catch(NoResultException e)
		{
			log.debug("No active event found for device with lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re)
		{
			log.error("Error getting active event for lan device wit laDeviceId="+lanDeviceId+": "+re.getMessage()+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.info("end getActiveEvent(lanDeviceId="+lanDeviceId+"): "+event+".");
		return event;
	}
	
	@Override
	@Transactional
	public int setEventsAsDeleted(List<Integer> eventIds)
	{		
		// eventIds is dereferenced here, before the try block, so a null list throws to the caller
		// instead of being caught.
		log.info("start setEventsAsDeleted(eventIds="+eventIds.toString()+")");
		int updated = 0;
		try
		{
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("update EventEntity e ");
			inquiry.append("set e.deleted = true ");
			// Soft-deletes by flag only; rows stay in the table, and the read queries above skip
			// them by testing deleted = false.
			inquiry.append("where e.eventId in ( :eventIds ) ");
			
			Query query = em.createQuery(inquiry.toString());
			// The whole list is bound to one collection-valued parameter, which JPA expands for
			// the IN clause.
			query.setParameter("eventIds", eventIds);
			// A bulk update runs directly against the database, bypassing the persistence context,
			// so EventEntity instances already loaded keep their old deleted value until
			// refreshed. The return value is the provider's count of updated rows, or 0 if the
			// update failed.
			updated = query.executeUpdate();
		}
		catch(RuntimeException re)
		{
			log.error("Error setting events as deleted");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		log.info("end setEventsAsDeleted(eventIds="+eventIds.toString()+")");
		return updated;
	}
}

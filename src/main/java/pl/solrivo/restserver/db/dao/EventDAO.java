/*
 * Defines the event persistence contract: creating and updating EventEntity rows, finding them by
 * id, by user, by device or by date range, counting them, and adding up the sizes of stored image
 * and video content. The calls to the method that marks events as deleted get back an int.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Date;
import java.util.List;

import pl.solrivo.restserver.db.main.EventEntity;

public interface EventDAO {

	EventEntity createEvent(EventEntity event);

	EventEntity findEventById(Integer eventId);

	EventEntity findEventByIdAndUserId(Integer eventId, Integer userId);

	EventEntity updateEvent(EventEntity event);

	List<EventEntity> findEventsByUserId(Integer userId);

	List<EventEntity> findEvents(Integer userId, Integer lanDeviceId, Date startRange, Date endRage);

	Long countCurrentlyStoredEvents();

	Long countRecordedImageContentSize();

	Long countRecordedVideoContentSize();

	Integer getMaximumSizeOfStoredVideo();

	Double getAverageSizeOfStoredVideo();

	EventEntity findLastEventByLanDeviceId(Integer lanDeviceId);

	Long sumUserVideoFileSize(Integer userId);

	Long sumDeviceVideoFileSize(Integer lanDeviceId);

	Long countUserEvents(Integer userId);

	Long countDeviceEvents(Integer lanDeviceId);

	List<EventEntity> findUserEventsWithVideo(Integer userId);

	List<EventEntity> findDeviceEventsWithVideo(Integer lanDeviceId);

	List<EventEntity> findDeviceDeletedEventsWithVideo(Integer lanDeviceId);

	List<EventEntity> findUserEvents(Integer userId, Integer limit);

	List<EventEntity> findDeviceEvents(Integer lanDeviceId, Integer limit);

	EventEntity getActiveEvent(Integer lanDeviceId);

	int setEventsAsDeleted(List<Integer> eventIds);
}

package pl.solrivo.restserver.service;

import java.util.Date;
import java.util.Map;

import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * Implementations must also fulfil EventServiceExt, whose methods this interface inherits.
 */
public interface EventService extends EventServiceExt {

	Map<Integer, Boolean> getRecordingStatus() throws InvalidSessionException;

	/**
	 * All event data comes in one call; callers may pass both a snapshot and a video clip as raw
	 * bytes together with their media type.
	 */
	ProcessEventResponse processEvent(Integer lanDeviceId, String triggerType, byte[] snapshot, String mediaType,
			Integer videoDuration, Date eventDate, byte[] videoClip);

}

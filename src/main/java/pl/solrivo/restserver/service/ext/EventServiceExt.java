/*
 * Event operations keyed by ids: switching recording on or off for a device, listing all events or
 * those of one camera and period with a file existence check, fetching one event, and removing one
 * or several. Every method declares InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;

public interface EventServiceExt {

	RecordingControlResponse recordingControl(Integer lanDeviceId, boolean isRecording)
			throws InvalidSessionException;

	List<Event> getEvents() throws InvalidSessionException;

	Event getEvent(Integer eventId) throws InvalidSessionException;

	List<Event> getEventsWithFileExistanceChecking(String cameraId, String period)
			throws InvalidSessionException;

	RemoveEventResponse removeEvent(Integer eventId) throws InvalidSessionException;

	RemoveEventsResponse removeEvents(List<Integer> eventIds) throws InvalidSessionException;

}

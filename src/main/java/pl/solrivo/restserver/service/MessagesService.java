package pl.solrivo.restserver.service;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Message;

/**
 * Messages are selected by client version, language and platform together.
 */
public interface MessagesService {

	List<Message> getMessages(String version, String lang, String platform);

}

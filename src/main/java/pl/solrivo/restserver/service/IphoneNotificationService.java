package pl.solrivo.restserver.service;

import java.util.List;

/**
 * One payload goes to every token in the list. There is no result, so delivery failures cannot
 * reach the caller through the return value.
 */
public interface IphoneNotificationService {

	void sendMessage(List<String> tokens, String payload);

}

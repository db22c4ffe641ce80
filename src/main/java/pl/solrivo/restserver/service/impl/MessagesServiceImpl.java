package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.restserver.db.dao.MessageDAO;
import pl.solrivo.restserver.db.main.MessageEntity;
import pl.solrivo.restserver.service.MessagesService;

@Component
public class MessagesServiceImpl implements MessagesService {

	private static Logger log = Logger.getLogger(MessagesServiceImpl.class);
	
	/** DAO to access the DB. */
	private MessageDAO messageDao;
	
	@Autowired
	@Required
	void setMessageDao(MessageDAO messageDao) {
		this.messageDao = messageDao;
	}

	/**
	 * @see MessagesService#getMessages(String, String, String) 
	 */
	@Override
	public List<Message> getMessages(String version, String lang, String platform) {
		log.debug("start getMessages(version=" + version + ", platform=" + platform + ")");

		// A null or empty platform falls back to "iphone" before the lookup, so the DAO is always
		// queried with some platform.
		if (platform == null || platform.isEmpty()) {
			platform = "iphone";
		}
		
		List<MessageEntity> allMessages = messageDao.getMessages(lang, platform);
		
		List<Message> messages = new ArrayList<Message>();
		
		for (MessageEntity messageEntity : allMessages) {
			
			String minVersion = messageEntity.getMinVersion();
			String maxVersion = messageEntity.getMaxVersion();
// A message is skipped when the client version is below its minVersion or above its maxVersion. A
// null or empty bound leaves that side open. Example: version "3.2" with min "3.0" and max "3.4"
// is kept.
if ((minVersion != null && !minVersion.isEmpty() && compare(version, minVersion) < 0)||
	(maxVersion != null && !maxVersion.isEmpty() && compare(version, maxVersion) > 0))
    continue;
		messages.add(messageEntity.toDTO());
		}
		
		log.debug("exit getMessages(version=" + version + ", platform=" + platform + ") messages=" + messages.toString());
		return messages;
	}

	/**
	 * Compares two dot-separated version strings part by part as numbers.
	 * 
	 * s1 ; s2        output         reason
	 * 3.2   3.2        0  for no dots same versions
	 * 3.2.0 3.2.0.8   -1  for next miniature version
	 * 3.2.1 3.2.0.8    1  for next version without patch level after dot
	 * 3.4   3.2.0.8    1
	 * 6.4   3.2.0.8    1
	 * 
	 * @param version version to compare
	 * @param toVersion version to compare with
	 * @return 0, 1 or -1 as in the table above
	 */
	public static int compare(String version, String toVersion) {
	    
	    // Identical strings return 0 before any parsing. The version must not be null here.
	    if (version.compareTo(toVersion) == 0) 
	        return 0; // if two string versions are equals

	    String[] versionTab = version.split("\\.");
	    String[] toTab = toVersion.split("\\.");
	  
	    // Parts are compared as ints, so "3.10" is above "3.9". A non-numeric part throws
	    // NumberFormatException.
	    for (int i = 0; i < versionTab.length && i < toTab.length; i++) {
	        int vers = Integer.parseInt(versionTab[i]);
	        int to = Integer.parseInt(toTab[i]);
	        if (vers > to) return 1;
	        else if (vers < to) return -1;
	    }
	    
	    // When one side has extra parts, only its last part is checked. "3.2" against "3.2.0"
	    // gives 0, and "3.2" against "3.2.5" gives -1.
	    if (versionTab.length < toTab.length) {
	        if (toTab[toTab.length-1].equals("0"))
	            return 0;
	        else
	            return -1;
	    }
	    else if (toTab.length < versionTab.length) {
	        if (versionTab[versionTab.length-1].equals("0"))
	            return 0;
	        else
	            return 1;
	    }
	    else
	        return -1;
	}
}

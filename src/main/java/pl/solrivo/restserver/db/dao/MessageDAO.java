/*
 * Spring repository that lists the active MessageEntity rows for one language and platform. It
 * returns null if the query fails and an empty list if nothing matches.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.MessageEntity;

@Repository
public class MessageDAO {
	private static Logger log = Logger.getLogger(MessageDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * get list of messages for given params
	 * 
	 * @param lang
	 * @param platform
	 * @return
	 */
	public List<MessageEntity> getMessages(String lang, String platform) {
		log.debug("start getMessages(lang=" + lang + ", platform=" + platform + ")");
		List<MessageEntity> messages = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select me from MessageEntity me ");
			inquiry.append("where me.lang = :lang ");
			inquiry.append("and me.platform= :platform ");
			// Inactive messages are never returned. lang and platform must match exactly, and a
			// null value for either matches no row, because JPQL equality with null is never true.
			inquiry.append("and me.active=true ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lang", lang);
			query.setParameter("platform", platform);
			messages = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding messages for lang = " + lang + ".");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		// Logs the result size, or the text null after a failure.
		log.debug("exit getMessages(lang=" + lang + "): " + (messages == null ? "null" : messages.size()));
		return messages;
	}

}

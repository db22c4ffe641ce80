/*
 * Persists a user-product log entity through the container-injected EntityManager and returns the
 * same instance. A RuntimeException thrown by persist is logged and reported as a null return
 * rather than rethrown.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.UserproductlogEntity;

@Repository
public class UserproductlogDAO {

	private static Logger log = Logger.getLogger(UserproductlogDAO.class);

	@PersistenceContext
	private EntityManager em;

	public UserproductlogEntity save(UserproductlogEntity userproductlog) {
		log.debug("start save(userproductlog=" + userproductlog + ")");
		try {
			em.persist(userproductlog);
			return userproductlog;
		} catch (RuntimeException re) {
			log.error("Exception saving userproductlog: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			// Callers must treat null as a failure to persist.
			return null;
		}
	}
}

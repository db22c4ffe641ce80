/*
 * Persists DebuglogEntity rows through the injected EntityManager, either inside the caller's
 * transaction or inside one that this class opens itself. createDebuglog logs any RuntimeException
 * from persist and returns null instead of the entity, so callers check the return value rather
 * than catching an exception.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.DebuglogEntity;

@Repository
public class DebuglogDAO {

	private static Logger log = Logger.getLogger(DebuglogDAO.class);

	@PersistenceContext
	private EntityManager em;

	@Autowired
	private JpaTransactionManager txManager;

	public DebuglogEntity createDebuglog(DebuglogEntity debuglog) {
		log.trace("start createDebuglog(debuglog=" + debuglog + ")");
		try {
			em.persist(debuglog);
		} catch (RuntimeException re) {
			log.error("Exception creating debuglog: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			return null;
		}
		return debuglog;
	}

	public DebuglogEntity createDebuglogWithTransaction(DebuglogEntity debuglog) {
		log.debug("start createDebuglogWithTransaction(debuglog=" + debuglog + ")");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("createDebuglog transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		// PROPAGATION_REQUIRED joins a transaction already bound to the thread or starts a new
		// one; commit only ends the transaction when this call started it.
		TransactionStatus status = txManager.getTransaction(def);
		DebuglogEntity result = createDebuglog(debuglog);
		// The commit still runs when createDebuglog returned null. Because persist may defer the
		// insert until flush, a database error can surface here at commit and propagate to the
		// caller instead of turning into null.
		txManager.commit(status);
		return result;
	}
}

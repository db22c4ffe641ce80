/*
 * Spring repository for LanDeviceParamEntity rows. It supports merge-based update (with or without
 * its own programmatic transaction), insert, and removal either of a given entity or of the
 * parameter found by its owning LanDeviceEntity and name. Error handling differs by method: update
 * and removal by name log failures and swallow them, while save and removal of a given entity log
 * the exception and rethrow it to the caller.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

@Repository
public class LanDeviceParamDAO {

	private static Logger log = Logger.getLogger(LanDeviceParamDAO.class);

	@PersistenceContext
	private EntityManager em;
	/**
	 * Used only by updateLanDeviceParamWithTransaction.
	 */
	@Autowired
	private JpaTransactionManager txManager;

	public LanDeviceParamEntity updateLanDeviceParam(LanDeviceParamEntity param) {
		log.debug("start updateLanDeviceParam(param=" + param + ")");
		LanDeviceParamEntity mergedParam = null;
		try {
			// merge returns the managed copy, and that copy is what is returned. A detached param
			// stays detached; on failure the result is null.
			mergedParam = em.merge(param);
		} catch (RuntimeException re) {
			log.error("Exception occurred during configuration updates: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedParam;
	}

	public LanDeviceParamEntity updateLanDeviceParamWithTransaction(LanDeviceParamEntity param) {
		log.debug("start updateLanDeviceParamWithTransaction(param=" + param + ")");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("LanDeviceParam transaction");
		// Joins an active transaction if there is one; otherwise it starts a new one, which the
		// commit below ends.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus status = txManager.getTransaction(def);
		// updateLanDeviceParam catches its own runtime failures, so commit is reached even when it
		// returns null.
		LanDeviceParamEntity result = updateLanDeviceParam(param);
		txManager.commit(status);
		return result;
	}

	/**
	 * 
	 * @param param
	 * @return the given param
	 */
	public LanDeviceParamEntity saveLanDeviceParam(LanDeviceParamEntity param) {
		log.debug("start saveLanDeviceParam(param=" + param + ")");
		try {
			em.persist(param);
		} catch (RuntimeException re) {
			log.error("Exception occurred during saving lan device param: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			// Rethrown after logging, unlike in update, so the caller sees the failure.
			throw re;
		}
		return param;
	}

	public void remove(LanDeviceEntity device, String paramName) {
		log.debug("start remove(ldId=" + device + ", paramName=" + paramName + ")");
		try {
			Query q = em.createQuery("select p from LanDeviceParamEntity p where p.lanDevice = :lanDevice and p.name = :paramName");
			q.setParameter("lanDevice", device);
			q.setParameter("paramName", paramName);
			// No match makes getSingleResult throw NoResultException, and more than one match
			// throws NonUniqueResultException. Both are caught below as runtime exceptions, so in
			// those cases nothing is removed and the failure is only logged.
			LanDeviceParamEntity param = (LanDeviceParamEntity) q.getSingleResult();
			if (param != null) {
				em.remove(param);
			}
		} catch (RuntimeException re) {
			log.error("Exception occurred during saving lan device param: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
	}

	public void remove(LanDeviceParamEntity lanDeviceParam) {
		log.debug("start remove(lanDeviceParam=" + lanDeviceParam + ")");
		try {
			// em.remove needs a managed instance. A detached one makes it throw
			// IllegalArgumentException, which is logged and rethrown.
			em.remove(lanDeviceParam);
		} catch (RuntimeException re) {
			log.error("Exception occurred during removing lan device param: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			throw re;
		}
	}

}

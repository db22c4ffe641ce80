/*
 * Spring repository that reads and writes GatewayClientSessionEntity rows through a
 * container-injected JPA EntityManager. It looks sessions up by id, MAC address or public IP,
 * lists and counts them, inserts, updates, deletes by id, and bulk-clears them. Most methods catch
 * persistence exceptions, log them and report failure through the return value (null, false, an
 * empty list or the unchanged argument) instead of throwing, so callers must check results. Only
 * clearGatewayClientSesionWithTransaction opens a transaction itself; the other writes depend on
 * one already active in the caller.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class GatewayClientSessionDAO {
	/**
	 * Shared class-level log4j logger. Error paths print stack traces to standard error only when
	 * this logger has debug enabled.
	 */
	private static Logger log = Logger
			.getLogger(GatewayClientSessionDAO.class);

	/**
	 * Injected by the container. With the default transaction-scoped persistence context, loaded
	 * entities stay managed only for the surrounding transaction.
	 */
	@PersistenceContext
	private EntityManager em;
	/**
	 * Used in this class only by clearGatewayClientSesionWithTransaction, to open a programmatic
	 * transaction.
	 */
	@Autowired
	private JpaTransactionManager txManager;

	/**
	 * find GatewayClientSession for given id
	 * 
	 * @param gatewayClientSessionId
	 * @return null if not found GatewayClientSession or GatewayClientSession if
	 *         found
	 */
	public GatewayClientSessionEntity findGatewayClientSessionById(
			Integer gatewayClientSessionId) {
		log.debug("start findGatewayClientSessionById(gatewayClientSessionId="
				+ gatewayClientSessionId + ")");
		// Stays null when there is no row, more than one row, or an IllegalStateException. Other
		// runtime exceptions, such as an IllegalArgumentException from the query, are not caught
		// and leave the method.
		GatewayClientSessionEntity gatewayClientSession = null;
		try {

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gcs from GatewayClientSessionEntity gcs ");
			inquiry.append("where gcs.gatewayClientSessionId = :gatewayClientSessionId");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientSessionId",
					gatewayClientSessionId);

			// getSingleResult throws rather than returning null, so the not-found case is handled
			// entirely by the NoResultException branch below.
			gatewayClientSession = (GatewayClientSessionEntity) query
					.getSingleResult();

		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client session for id "
					+ gatewayClientSessionId);
		} catch (NoResultException nre) {
			log.info("No found gateway client session for id "
					+ gatewayClientSessionId);
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client session for id "
					+ gatewayClientSessionId);
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}
		return gatewayClientSession;
	}

	/**
	 * Get al GatewayClientSessionEntities
	 * 
	 * @return list which can be empty if not found any GatewayClientSession
	 */
	public List<GatewayClientSessionEntity> getGatewayClientSessions() {
		log.debug("start getGatewayClientSessions()");
		// Returned as null if the query fails. Callers must tell this apart from an empty list,
		// which means no sessions exist.
		List<GatewayClientSessionEntity> sessions = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gcs from GatewayClientSessionEntity gcs ");

			Query query = em.createQuery(inquiry.toString());
			sessions = query.getResultList();

			log.debug("result size: "
					+ (sessions == null ? "null" : sessions.size()) + ".");
		} catch (RuntimeException re) {
			log.error("Error getting gateway clients " + re.getMessage() + ".");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return sessions;
	}

	/**
	 * find GatewayClientSession for given mac address
	 * 
	 * @param macAddress
	 * @return null if not found GatewayClientSession or GatewayClientSession if
	 *         found
	 */
	public GatewayClientSessionEntity findGatewayClientSessionByMacAddress(
			String macAddress) {
		log.debug("start findGatewayClientSessionByMacAddress(macAddress="
				+ macAddress + ")");
		GatewayClientSessionEntity gatewayClient = null;
		try {

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gcs from GatewayClientSessionEntity gcs ");
			inquiry.append("where gcs.mac = :mac ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("mac", macAddress);

			// The MAC is matched exactly. A null macAddress binds a null parameter, and JPQL
			// equality with null matches no row, so that case lands in the NoResultException
			// branch.
			gatewayClient = (GatewayClientSessionEntity) query
					.getSingleResult();

		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client session for mac address"
					+ macAddress);
		} catch (NoResultException nre) {
			log.info("Not found gateway client session for mac address "
					+ macAddress);
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client session for mac address "
					+ macAddress);
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * find all sessions for publicIp
	 * 
	 * @param publicIp
	 * @return List with results or Empty if not found
	 */

	public List<GatewayClientSessionEntity> findSessionsByPublicIp(
			String publicIp) {
		log.debug("start findSessionsByPublicIp(publicIp=" + publicIp + ")");
		// A null IP short-circuits with an immutable empty list before any query is built, so this
		// method never returns null.
		if (publicIp == null) {
			log.error(ErrorMessages.FIND_BY_NULL_ID_REQUEST);
			return Collections.emptyList();
		}

		try {
			// Looks up a named query by name in the persistence unit. The JPQL text passed to the
			// error message below is only for logging and has to be kept in step with the named
			// query by hand.
			TypedQuery<GatewayClientSessionEntity> query = em
					.createNamedQuery(
							"GatewayClientSessionEntity.FIND_BY_PUBLIC_IP",
							GatewayClientSessionEntity.class);

			query.setParameter("publicIp", publicIp);

			// Several sessions sharing one public IP are all returned; the list is empty when none
			// match.
			return query.getResultList();

		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL(
					"GatewayClientSessionEntity.FIND_BY_PUBLIC_IP",
					"select s from GatewayClientSessionEntity s where s.publicIp = :publicIp",
					ex));
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			// A failed query gives the same empty list as no match, so callers cannot tell the two
			// apart.
			return Collections.emptyList();
		}
	}

	/**
	 * 
	 * @param gatewayClientSession
	 * @return added gatewayClientSession
	 */
	public GatewayClientSessionEntity saveGatewayClientSession(
			GatewayClientSessionEntity gatewayClientSession) {
		log.debug("start saveGatewayClientSession: " + gatewayClientSession);
		try {
			// persist makes the argument itself managed, which is why the same instance is
			// returned. If it fails, the error is only logged and the unsaved instance is still
			// returned, so success and failure look alike to the caller.
			em.persist(gatewayClientSession);
		} catch (RuntimeException re) {
			log.error("Exception saving gateway client session: "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClientSession;
	}

	/**
	 * 
	 * @param gatewayClientSession
	 * @return the given gatewayClientSession, or null if no record with its id
	 *         exists
	 */
	public GatewayClientSessionEntity updateGatewayClientSession(
			GatewayClientSessionEntity gatewayClientSession) {
		log.debug("start updateGatewayClientSession: "
				+ gatewayClientSession);
		// A null argument returns null, the same value as the id-not-found case, without touching
		// the database.
		if(gatewayClientSession == null)
			return null;
		try {
			// Checks by primary key that the row exists before merging, so this method never
			// inserts a new row. A null id makes find throw IllegalArgumentException; the catch
			// below logs it and the argument is still returned.
			GatewayClientSessionEntity session = em.find(GatewayClientSessionEntity.class, gatewayClientSession.getGatewayClientSessionId());
			if(session == null){
				log.debug("updateGatewayClientSession: not found gatewayClientSession for mac = " + gatewayClientSession.getMac());
				return null;
			}
			// merge copies the state onto a managed instance and leaves a detached argument
			// detached. Because the argument is what gets returned, later changes to it are then
			// not tracked.
			em.merge(gatewayClientSession);
			log.debug("gatewayClientSession for mac = " + gatewayClientSession.getMac() + " updated");
		} catch (RuntimeException re) {
			log.error("Exception updating gateway client session: "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClientSession;
	}

	/**
	 * remove GatewayClientSession for given id
	 * 
	 * @param id
	 * @return true if successful
	 */
	public boolean removeGatewayClientSession(int id) {
		log.debug("start removeGatewayClientSession(" + id + ")");
		// Set to false both when no row has this id and when find or remove fails, so false does
		// not say which case occurred.
		boolean result = true;
		try {
			GatewayClientSessionEntity client = em.find(GatewayClientSessionEntity.class, id);
			if(client == null){
				result = false;
			}else{
				// The row is deleted when the caller's transaction flushes or commits.
				em.remove(client);
			}
		} catch (RuntimeException re) {
			log.error("Exception removing gateway client session for id " + id
					+ ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			result = false;
		}
		return result;
	}

	/**
	 * remove all GatewayClientSession
	 */
	public boolean clearGatewayClientSesion() {
		log.debug("start clearGatewayClientSession");
		boolean result = true;
		try {
			// The bulk JPQL delete runs straight against the database and bypasses the persistence
			// context, so session entities already loaded there are not updated. executeUpdate
			// needs an active transaction; without one it throws TransactionRequiredException,
			// which is caught and reported as false.
			Query query = em
					.createQuery("DELETE from GatewayClientSessionEntity");
			query.executeUpdate();
		} catch (RuntimeException re) {
			log.error("Exception clearing gateway client session "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			result = false;
		}
		return result;
	}

	/**
	 * remove all GatewayClientSession with transaction
	 */
	public boolean clearGatewayClientSesionWithTransaction() {
		log.debug("start clearGatewayClientSesionWithTransaction()");
		// PROPAGATION_REQUIRED joins a transaction that is already active or starts a new one. The
		// commit below only really commits when this call started the transaction.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("clearGatewayClientSesion transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus status = txManager.getTransaction(def);
		// clearGatewayClientSesion catches its own runtime failures, so commit is reached even
		// when the result is false.
		boolean result = clearGatewayClientSesion();
		txManager.commit(status);
		return result;
	}

	/**
	 * return GatewayClientSessions count
	 * 
	 * @return
	 */
	public Long countGatewayClientSession() {
		log.debug("start countGatewayClientSessions()");
		// Null only on failure. An empty table yields 0, because a JPQL count returns a Long.
		Long result = null;
		try {

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(gcs) from GatewayClientSessionEntity gcs ");

			Query query = em.createQuery(inquiry.toString());

			result = (Long) query.getSingleResult();

		} catch (RuntimeException re) {
			log.error("Error occured counting gateway client sessions: "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countGatewayClientSessions(): " + result);
		return result;
	}
}

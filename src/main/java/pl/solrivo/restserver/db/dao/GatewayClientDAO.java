/*
 * Stores and queries GatewayClientEntity rows through an injected EntityManager. Two wrappers open
 * a Spring transaction with the JpaTransactionManager around a plain persist or merge. Finders
 * build JPQL strings, optionally adding a fetch join on lanDevices or a deleted = false filter.
 * Every failure becomes a log line and a null return, so null can mean absent, ambiguous or
 * failed. Reporting methods count clients overall, per user and per version and build, and two
 * native SQL queries build per-day activation series against a reportingdate table. The
 * per-version count and the per-version lookup share a "version (buildNo)" key text.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class GatewayClientDAO {

	private static Logger log = Logger.getLogger(GatewayClientDAO.class);

	/**
	 * Transaction-scoped by default, so each call uses the persistence context of the transaction
	 * current on the thread.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Used only by the two WithTransaction wrappers, which open and commit their transactions in
	 * code.
	 */
	@Autowired
	private JpaTransactionManager txManager;

	/**
	 * persist makes the passed instance managed and returns it unchanged. With no active
	 * transaction, persist on the transaction-scoped manager throws; that error is caught here and
	 * turned into null.
	 */
	public GatewayClientEntity saveGatewayClient(GatewayClientEntity gatewayClient) {
		log.debug("start saveGatewayClient(gatewayClient=" + gatewayClient + ")");
		try {
			em.persist(gatewayClient);
		} catch (RuntimeException re) {
			log.error("Exception saving gateway client: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			return null;
		}
		return gatewayClient;
	}

	public GatewayClientEntity saveGatewayClientWithTransaction(GatewayClientEntity gatewayClient) {
		log.debug("start saveGatewayClientWithTransaction(gatewayClient=" + gatewayClient + ")");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("saveGatewayClient transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		// PROPAGATION_REQUIRED joins an existing transaction or starts one; commit ends it only
		// when it was started here.
		TransactionStatus status = txManager.getTransaction(def);
		GatewayClientEntity result = saveGatewayClient(gatewayClient);
		// The commit follows even when the save returned null. An error raised while flushing at
		// commit propagates out of this method rather than becoming null.
		txManager.commit(status);
		return result;
	}

	public GatewayClientEntity updateGatewayClient(GatewayClientEntity gatewayClient) {
		log.debug("start updateGatewayClient(gatewayClient=" + gatewayClient + ")");
		GatewayClientEntity mergedGatewayClient = null;
		try {
			// merge copies the state onto a managed instance and returns that instance, so later
			// changes must go to the returned object, not to the argument.
			mergedGatewayClient = em.merge(gatewayClient);
		} catch (RuntimeException re) {
			log.error("Exception updating gateway client: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedGatewayClient;
	}

	public GatewayClientEntity updateGatewayClientWithTransaction(GatewayClientEntity gatewayClient) {
		log.debug("start updateGatewayClientWithTransaction(gatewayClient=" + gatewayClient + ")");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("updateGatewayClient transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		// Same pattern as the save wrapper, but around merge; the caller gets back the managed
		// copy, or null on failure.
		TransactionStatus status = txManager.getTransaction(def);
		GatewayClientEntity result = updateGatewayClient(gatewayClient);
		txManager.commit(status);
		return result;
	}

	/**
	 * Persists a new gateway client or merges a known one.
	 */
	public GatewayClientEntity store(GatewayClientEntity gatewayClient) {
		// The id decides the operation. For example, an entity with gatewayClientId 7 is merged
		// and the managed copy is returned, while one with a null id is persisted and is itself
		// returned. A persisted entity's id is only known once the provider assigns it.
		log.trace("start store(gatewayClient=" + gatewayClient + ")");
		if (gatewayClient == null) {
			log.error("Store null entity request");
			return null;
		}
		try {
			if (gatewayClient.getGatewayClientId() != null) {
				return em.merge(gatewayClient);
			}
			em.persist(gatewayClient);
			return gatewayClient;
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(gatewayClient, ex));
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * distinct collapses the repeated root rows that the fetch join yields, one per lan device,
	 * back into a single client. The left join keeps a client that has no devices.
	 */
	public GatewayClientEntity findGatewayClientById(Integer gatewayClientId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientById(gatewayClientId=" + gatewayClientId + ", fetchLanDevices=" + fetchLanDevices + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from GatewayClientEntity gc ");
			// With the flag set, lanDevices comes back already filled by this same query.
			if (fetchLanDevices) {
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId);
		} catch (NoResultException nre) {
			log.info("Not found gateway client for id " + gatewayClientId);
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Adds an ownership test through gc.user, so an id that belongs to another user gives null,
	 * exactly as a missing id does.
	 */
	public GatewayClientEntity findGatewayClientByIdAndUserId(Integer gatewayClientId, Integer userId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientByIdAndUserId(gatewayClientId=" + gatewayClientId + ", userId=" + userId
				+ ", fetchLanDevices=" + fetchLanDevices + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from GatewayClientEntity gc ");
			if (fetchLanDevices) {
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");
			inquiry.append("and gc.user.id = :userId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			query.setParameter("userId", userId);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId + " and user id " + userId);
		} catch (NoResultException nre) {
			log.info("Not found gateway client for id " + gatewayClientId + " and user id " + userId);
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + " and user id " + userId + ": "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Gateway client behind a device that is shared with the given user.
	 */
	public GatewayClientEntity findGatewayClientByIdSharedWithUserId(Integer gatewayClientId, Integer userId) {
		// Reaches the client from the device side. in(ld.shares) joins every share of each device,
		// so the client is found when any of its not-deleted devices has a share for userId, and
		// distinct folds the rows, one per matching device, into a single client. Only the
		// device's deleted flag is tested, not the client's.
		log.debug("start findGatewayClientByIdSharedWithUserId(gatewayClientId=" + gatewayClientId + ", userId=" + userId + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from LanDeviceEntity ld, in(ld.shares) share ");
			inquiry.append("join ld.gatewayClient gc ");
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");
			inquiry.append("and share.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			query.setParameter("userId", userId);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId + " shared with user id " + userId);
		} catch (NoResultException nre) {
			log.info("Not found gateway client for id " + gatewayClientId + " shared with user id " + userId);
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + " shared with user id " + userId + ": "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Takes only the client id: it matches that id among clients not marked deleted and makes no
	 * user check.
	 */
	public GatewayClientEntity findNotDeletedGatewayClientByIdAndUserId(Integer gatewayClientId) {
		log.debug("start findNotDeletedGatewayClientByIdAndUserId(gatewayClientId=" + gatewayClientId + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");
			inquiry.append("and gc.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one not deleted gateway client for id " + gatewayClientId);
		} catch (NoResultException nre) {
			log.info("Not found not deleted gateway client for id " + gatewayClientId);
		} catch (RuntimeException re) {
			log.error("Exception occured finding not deleted gateway client for id " + gatewayClientId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Deleted clients are skipped, so an old deleted row with the same MAC does not compete. Two
	 * live clients sharing a MAC are logged as an error and give null.
	 */
	public GatewayClientEntity findGatewayClientByMacAddress(String macAddress) {
		log.debug("start findGatewayClientByMacAddress(macAddress=" + macAddress + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.mac = :mac ");
			inquiry.append("and gc.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("mac", macAddress);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for mac address " + macAddress);
		} catch (NoResultException nre) {
			log.info("Not found gateway client for mac address " + macAddress);
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway client for mac address " + macAddress + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Same rules as the MAC lookup: deleted clients are skipped, and a serial number held by two
	 * live clients gives null.
	 */
	public GatewayClientEntity findGatewayClientBySerialNumber(String serialNumber) {
		log.debug("start findGatewayClientBySerialNumber(serialNumber=" + serialNumber + ")");
		GatewayClientEntity gatewayClient = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.serialNumber = :serialNumber ");
			inquiry.append("and gc.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("serialNumber", serialNumber);
			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for serial number " + serialNumber);
		} catch (NoResultException nre) {
			log.info("Not found gateway client for serial number " + serialNumber);
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway client for serial number " + serialNumber + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClient;
	}

	/**
	 * Unlike findGatewayClientsByUserId, this sorts by name and can include deleted clients. An
	 * empty list means the user has no clients; null means the query failed.
	 */
	@SuppressWarnings("unchecked")
	public List<GatewayClientEntity> findGatewayClients(Integer userId, boolean fetchDeleted) {
		log.debug("start findGatewayClients(userId=" + userId + ", fetchDeleted=" + fetchDeleted + ")");
		List<GatewayClientEntity> gatewayClients = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.user.id = :userId ");
			if (!fetchDeleted) {
				inquiry.append("and gc.deleted = false ");
			}
			inquiry.append("order by gc.name ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			gatewayClients = (List<GatewayClientEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway clients for user id " + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClients;
	}

	/**
	 * Shortcut that does not fetch lan devices.
	 */
	public List<GatewayClientEntity> findGatewayClientsByUserId(Integer userId) {
		return findGatewayClientsByUserId(userId, false);
	}

	/**
	 * There is no order clause, so the database decides the order of clients. distinct is needed
	 * once the fetch join repeats a client for each of its devices.
	 */
	@SuppressWarnings("unchecked")
	public List<GatewayClientEntity> findGatewayClientsByUserId(Integer userId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientsByUserId(userId=" + userId + ", fetchLanDevices=" + fetchLanDevices + ")");
		List<GatewayClientEntity> gatewayClients = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from GatewayClientEntity gc ");
			if (fetchLanDevices) {
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.user.id = :userId ");
			inquiry.append("and gc.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			gatewayClients = (List<GatewayClientEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway clients for user id " + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClients;
	}

	/**
	 * Not deleted gateway clients of the user with at least one not deleted, correctly configured device.
	 */
	@SuppressWarnings("unchecked")
	public List<GatewayClientEntity> findGatewayClientsWithCorrectDevicesByUserId(Integer userId) {
		// in(gc.lanDevices) is an inner join, so clients with no devices never appear. For
		// example, a client with three OK devices and one deleted device yields three rows before
		// distinct and one after.
		log.debug("start findGatewayClientsWithCorrectDevicesByUserId(userId=" + userId + ")");
		List<GatewayClientEntity> gatewayClients = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from GatewayClientEntity gc, in(gc.lanDevices) ld ");
			inquiry.append("where gc.user.id = :userId ");
			inquiry.append("and gc.deleted = false ");
			inquiry.append("and ld.deleted = false ");
			inquiry.append("and ld.configurationStatus = :status ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("status", LanDevice.LanDeviceConfigurationStatus.OK);
			gatewayClients = (List<GatewayClientEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway clients with correct devices for user id " + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClients;
	}

	/**
	 * A JPQL count arrives as Long: a user with no live clients gives 0, and null comes back only
	 * when the query throws.
	 */
	public Long countGatewayClientsForUserId(Integer userId) {
		log.debug("start countGatewayClientsForUserId(userId=" + userId + ")");
		Long result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(gc) from GatewayClientEntity gc ");
			inquiry.append("where gc.user.id = :userId ");
			inquiry.append("and gc.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			result = (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error occured counting gateway clients for user id " + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countGatewayClientsForUserId(userId=" + userId + "): " + result);
		return result;
	}

	/**
	 * Activated means activationDate is set; deleted clients are left out even if they were once
	 * activated.
	 */
	public Long countActivatedGatewayClients() {
		log.debug("start countActivatedGatewayClients()");
		Long result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(gc) from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = false ");
			inquiry.append("and gc.activationDate is not null ");

			Query query = em.createQuery(inquiry.toString());
			result = (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error occured counting activated gateway clients: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countActivatedGatewayClients(): " + result);
		return result;
	}

	/**
	 * @return number of not deleted gateway clients for each version, keyed "version (buildNo)"
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Integer> countGatewayClientsForEachVersion() {
		// A LinkedHashMap keeps the version-then-build order that the query sets, so callers
		// iterate the map in that order.
		log.debug("start countGatewayClientsForEachVersion()");
		Map<String, Integer> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc.version, gc.buildNo, count(gc) from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = false ");
			inquiry.append("group by gc.version, gc.buildNo ");
			inquiry.append("order by gc.version, gc.buildNo ");

			Query query = em.createQuery(inquiry.toString());
			// Each row is version, buildNo and count, in the order of the select.
			List<Object[]> rows = (List<Object[]>) query.getResultList();
			result = new LinkedHashMap<String, Integer>();
			for (Object[] row : rows) {
				// String concatenation turns a null column into the text "null". For example,
				// version 1.2 with build 34 gives "1.2 (34)", and a client with no version gives
				// "null (34)". The count arrives as a Number and is narrowed to int.
				result.put(row[0] + " (" + row[1] + ")", ((Number) row[2]).intValue());
			}
		} catch (RuntimeException re) {
			log.error("Error occured counting gateway clients for each version: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countGatewayClientsForEachVersion(): " + result);
		return result;
	}

	/**
	 * @param version "version (buildNo)" as countGatewayClientsForEachVersion gives it
	 */
	@SuppressWarnings("unchecked")
	public List<GcMacId> getGatewayClientsForVersion(String version) {
		// Turns a key made by countGatewayClientsForEachVersion back into filters. A null or
		// unparsable input ends with a null result, and no match gives an empty list.
		log.debug("start getGatewayClientsForVersion(version=" + version + ")");
		List<GcMacId> result = null;
		try {
			String rawVersion = version;
			String rawBuildNo = null;
			int openParenthesisPos = version == null ? -1 : version.indexOf("(");
			int closeParenthesisPos = version == null ? -1 : version.indexOf(")");
			// For "1.2 (34)" the parentheses are at positions 4 and 7, so rawVersion becomes "1.2"
			// and rawBuildNo becomes "34". If there is a "(" but no ")" after it, the whole string
			// stays the version and rawBuildNo stays null.
			if (openParenthesisPos != -1 && closeParenthesisPos > openParenthesisPos) {
				rawVersion = version.substring(0, openParenthesisPos).trim();
				rawBuildNo = version.substring(openParenthesisPos + 1, closeParenthesisPos).trim();
			}
			// The literal "null" is what concatenating a null column produced, so it maps back to
			// an is null test; for example, "null (null)" selects clients with neither a version
			// nor a build.
			String ver = rawVersion == null || rawVersion.equals("null") ? null : rawVersion;
			// A build that is not a number, such as "abc", makes Integer.valueOf throw
			// NumberFormatException, which the RuntimeException catch turns into a null result.
			Integer buildNo = rawBuildNo == null || rawBuildNo.equals("null") ? null : Integer.valueOf(rawBuildNo);

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc.mac, gc.gatewayClientId from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = false ");
			// A null version needs is null, because = :version with null matches no row.
			inquiry.append(ver == null ? "and gc.version is null " : "and gc.version = :version ");
			// The build condition depends only on whether a "(" was found. A bare "1.2" matches
			// every build of 1.2, while "1.2 (34" requires buildNo is null.
			if (openParenthesisPos != -1) {
				inquiry.append(buildNo == null ? "and gc.buildNo is null " : "and gc.buildNo = :buildNo ");
			}
			inquiry.append("order by gc.mac ");

			Query query = em.createQuery(inquiry.toString());
			if (ver != null) {
				query.setParameter("version", ver);
			}
			// Parameters are bound only when their placeholder is in the query text; setting a
			// parameter that the JPQL does not declare throws IllegalArgumentException.
			if (openParenthesisPos != -1 && buildNo != null) {
				query.setParameter("buildNo", buildNo);
			}
			List<Object[]> rows = (List<Object[]>) query.getResultList();
			result = new ArrayList<GcMacId>();
			for (Object[] row : rows) {
				// Positions follow the select: the MAC first, then gatewayClientId.
				result.add(new GcMacId((String) row[0], (Integer) row[1]));
			}
		} catch (RuntimeException re) {
			log.error("Error occured finding gateway clients for version " + version + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getGatewayClientsForVersion(version=" + version + "): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * @param count at most that many gateway clients, all when null
	 */
	@SuppressWarnings("unchecked")
	public List<GatewayClientEntity> getGatewayClients(String version, Integer buildNo, Integer count) {
		// Both filters are exact matches, and a null argument means the column must be null, not
		// "any value". Ordering by id makes the slice that count picks deterministic.
		log.debug("start getGatewayClients(version=" + version + ", buildNo=" + buildNo + ", count=" + count + ")");
		List<GatewayClientEntity> gatewayClients = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = false ");
			inquiry.append(version == null ? "and gc.version is null " : "and gc.version = :version ");
			inquiry.append(buildNo == null ? "and gc.buildNo is null " : "and gc.buildNo = :buildNo ");
			inquiry.append("order by gc.gatewayClientId ");

			Query query = em.createQuery(inquiry.toString());
			if (version != null) {
				query.setParameter("version", version);
			}
			if (buildNo != null) {
				query.setParameter("buildNo", buildNo);
			}
			// A negative count makes setMaxResults throw IllegalArgumentException, which is caught
			// below and gives null.
			if (count != null) {
				query.setMaxResults(count);
			}
			gatewayClients = (List<GatewayClientEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error occured finding gateway clients for version " + version + " and build " + buildNo + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return gatewayClients;
	}

	/**
	 * The query counts gatewayclient_id rather than rows, so a day with no activation reports 0:
	 * the outer join leaves that column null, and count ignores nulls. Each row holds the date and
	 * the count, with Java types chosen by the JDBC driver.
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getActivatedGatewayClientsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getActivatedGatewayClientsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			// native query: the reportingdate table supplies one row per day, so days without activations are included
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(gatewayclient_id) from gatewayclient ");
			inquiry.append("right outer join reportingdate on date_date = date(activation_date) ");
			inquiry.append("where ");
			// Without dateFrom, the series starts on the earliest activation day on record, so
			// empty days before it are not returned.
			if (dateFrom == null) {
				inquiry.append("date_date >= date((select min(activation_date) from gatewayclient)) ");
			} else {
				inquiry.append("date_date >= :dateFrom ");
			}
			// Without dateTo, the series runs through today as the database clock sees it, since
			// now() and date() are evaluated in SQL.
			if (dateTo == null) {
				inquiry.append(" and date_date <= date(now()) ");
			} else {
				inquiry.append(" and date_date <= :dateTo ");
			}
			inquiry.append("group by date_date ");

			Query query = em.createNativeQuery(inquiry.toString());
			if (dateFrom != null) {
				query.setParameter("dateFrom", dateFrom);
			}
			if (dateTo != null) {
				query.setParameter("dateTo", dateTo);
			}
			result = (List<Object[]>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error occured counting activated gateway clients per day: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getActivatedGatewayClientsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * Gives a running total. Each day counts every client activated on or before it: for example,
	 * clients activated on day 1 and day 3 give 1 on days 1 and 2, and 2 on day 3. The join
	 * produces one row per day and client pair before grouping. Clients with a null
	 * activation_date fail the comparison and are left out, while deleted clients are counted. The
	 * series ends yesterday, and days before the first activation produce no row.
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getCumulatedActivatedGatewayClientsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getCumulatedActivatedGatewayClientsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select d.date_date, count(*) from reportingdate d, gatewayclient g ");
			inquiry.append("where d.date_date >= date(g.activation_date) and d.date_date <= date(now() - interval 1 day) ");
			// The range is applied only when both bounds are given. A single bound is ignored, and
			// yesterday remains the upper limit either way.
			if (dateFrom != null && dateTo != null) {
				inquiry.append("and d.date_date >= date(:dateFrom) and d.date_date <= date(:dateTo) ");
			}
			inquiry.append("group by d.date_date ");

			Query query = em.createNativeQuery(inquiry.toString());
			if (dateFrom != null && dateTo != null) {
				query.setParameter("dateFrom", dateFrom);
				query.setParameter("dateTo", dateTo);
			}
			result = (List<Object[]>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error occured counting cumulated activated gateway clients per day: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getCumulatedActivatedGatewayClientsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}
}

/*
 * Reads and writes user rows through JPA for a REST server, with a few native SQL reports of
 * registrations per day. Each method builds its query string, binds named parameters and runs it
 * on the shared EntityManager. Most lookups see only rows with deleted = 0, so a username can have
 * several rows that differ in their deleted value. Failures are mostly logged and turned into a
 * null return; findUserByEmailAddress and getUserById log and rethrow instead. Only
 * createUserWithTransaction opens its own transaction, through the injected JpaTransactionManager;
 * other writes rely on one the caller already holds.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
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

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class UserDAO {

	private static Logger log = Logger.getLogger(UserDAO.class);

	/**
	 * Container-managed EntityManager injected by Spring; every query and write in this class goes
	 * through it.
	 */
	@PersistenceContext
	private EntityManager em;
	
	/**
	 * Used only by createUserWithTransaction to begin and commit a transaction by hand.
	 */
	@Autowired
	private JpaTransactionManager txManager;
	
	/**
	 * Saves a user and returns the instance to keep using, or null for a null argument or a failed
	 * write.
	 */
	public UserEntity store(final UserEntity user) {
		log.trace("start store(user=" + user + ")");
		if (user == null) {
			log.error("Store null entity request");
			return null;
		}

				try {
					// A non-null id is taken as an existing row, so merge copies the state onto
					// the managed instance and that copy is returned. A null id means a new row,
					// so persist makes the argument itself managed and it is returned as is.
					if (user.getId() != null) {
						return em.merge(user);
					} else {
						em.persist(user);
						return user;
					}
				} catch (RuntimeException ex) {
					log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(user,  ex));
					if (log.isDebugEnabled())
						ex.printStackTrace();
					return null;
				}

	}

	/**
	 * Persists the argument and returns that same instance, now managed, or null if persist
	 * throws. It opens no transaction of its own; createUserWithTransaction wraps it in one.
	 */
	public UserEntity createUser(UserEntity user) {
		log.debug("start createUser("+user+")");
		try {
			em.persist(user);
		} catch (RuntimeException re) {
			log.error("Exception creating user: " + re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();
			return null;
		}
		return user;
	}
		
	public UserEntity createUserWithTransaction(UserEntity user) {
		log.debug("start createUser("+user+")");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// explicitly setting the transaction name is something that can be done only programmatically
		def.setName("createUser transaction");
		// REQUIRED joins a transaction already bound to the thread, or starts a new one if there
		// is none.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

		TransactionStatus status = txManager.getTransaction(def);
		// run under transaction
		UserEntity result = createUser(user);
		txManager.commit(status);
		return result;
	}

	/**
	 * Returns the single non-deleted user with this exact username, or null when none matches. If
	 * several rows match, getSingleResult throws; that exception is logged and null is returned.
	 */
	public UserEntity findUserByName(String username) {
		log.debug("start findUserByName(username=" + username + ")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.username = :username ");
			inquiry.append("and ue.deleted = 0");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("username", username);

			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for name " + username);
		} catch (RuntimeException re) {
			log.error("Error finding users by username=" + username + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;

	}

	/**
	 * Like findUserByName but matched on email, and any failure other than no match is logged and
	 * rethrown, so a duplicate email reaches the caller as an exception instead of null.
	 */
	public UserEntity findUserByEmailAddress(String emailAddress) throws RuntimeException {
		log.debug("start findUserByEmailAddress(emailAddress=" + emailAddress + ")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.email = :emailAddress ");
			inquiry.append("and ue.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("emailAddress", emailAddress);
			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for emailAddress=" + emailAddress);
		} catch (RuntimeException re) {
			log.error("Error finding user by emailAddress=" + emailAddress + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
			throw re;
		}
		return user;
	}

	/**
	 * Matches both username and email on a non-deleted row; no match, several matches and query
	 * errors all give null.
	 */
	public UserEntity findUserByUsernameAndEmailAddress(String username, String emailAddress) {
		log.debug("start findUserByUsernameAndEmailAddress(username=" + username + ", emailAddress=" + emailAddress + ")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.username = :username ");
			inquiry.append("and ue.email = :emailAddress ");
			inquiry.append("and ue.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("username", username);
			query.setParameter("emailAddress", emailAddress);

			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for emailAddress=" + emailAddress);
		} catch (RuntimeException re) {
			log.error("Error finding user by emailAddress=" + emailAddress + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;
	}

	/**
	 * Looks up the non-deleted user holding this activation code; the code itself is kept out of
	 * the log messages.
	 */
	public UserEntity findUserByActivationCode(String activationCode) {
		log.debug("start findUserByActivationCode()");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.activationCode = :activationCode ");
			inquiry.append("and ue.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("activationCode", activationCode);
			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for given activationCode");
		} catch (RuntimeException re) {
			log.error("Error finding user by activationCode: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;
	}

	/**
	 * Same pattern as findUserByActivationCode, keyed on the change-password code.
	 */
	public UserEntity findUserByChangePasswordCode(String changePasswordCode) {
		log.debug("start findUserByChangePasswordCode()");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.changePasswordCode = :changePasswordCode ");
			inquiry.append("and ue.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("changePasswordCode", changePasswordCode);
			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for given changePasswordCode");
		} catch (RuntimeException re) {
			log.error("Error finding user by changePasswordCode: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;
	}

	/**
	 * Plain lookup by id with no associations fetched.
	 */
	public UserEntity findUserById(Integer id) {
		return findUserById(id, false, false, false);
	}

	/**
	 * Fetches the requested collections but not roles.
	 */
	public UserEntity findUserById(Integer id, boolean fetchLanDevices, boolean fetchGatewayClients) {
		return findUserById(id, fetchLanDevices, fetchGatewayClients, false);
	}
	
	/**
	 * Each flag adds a fetch join, so the chosen collections are loaded in the same query. Deleted
	 * rows are not filtered out here, unlike the name and code lookups.
	 */
	public UserEntity findUserById(Integer id, boolean fetchLanDevices, boolean fetchGatewayClients,
			boolean fetchRoles) {
		log.debug("start findUserById(id=" + id + ")");
		try {
			StringBuilder inquiry = new StringBuilder("select ue from UserEntity ue ");
			if (fetchLanDevices)
				inquiry.append("left outer join fetch ue.lanDevices ");
			if (fetchGatewayClients)
				inquiry.append("left outer join fetch ue.gatewayClients ");
			if (fetchRoles)
				inquiry.append("left join fetch ue.roles ");

			inquiry.append("where  ue.id = :id");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("id", id);
			// A collection fetch join can return the same user once per joined row, so
			// getResultList is used instead of getSingleResult and the first element is taken. For
			// example, a user with three lan devices gives three entries that all refer to that
			// user.
			List<UserEntity> users = query.getResultList();
			return users != null && !users.isEmpty() ? users.get(0) : null;
		} catch (NoResultException nre) {
			log.debug("Not found user for id " + id);
		} catch (RuntimeException re) {
			log.error("Error finding users by id=" + id + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return null;
	}

	/**
	 * Merges detached state and returns the managed copy; callers must use the returned object,
	 * because the argument stays detached. Returns null if merge throws.
	 */
	public UserEntity updateUser(UserEntity user) {
		log.debug("start updateUser: " + user);
		UserEntity mergedUser = null;
		try {
			mergedUser = em.merge(user);
		} catch (RuntimeException re) {
			log.error("Exception updating user: " + re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();
		}
		return mergedUser;
	}

	/**
	 * All users, deleted ones included, sorted by username; null if the query fails.
	 */
	public List<UserEntity> findAllUsers() {
		log.debug("start findAllUsers()");
		List<UserEntity> users = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("order by ue.username ");

			Query query = em.createQuery(inquiry.toString());
			users = query.getResultList();

		} catch (RuntimeException re) {
			log.error("Exception occured finding users: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("findAllUsers result size: " + (users == null ? "null" : users.size()));
		return users;
	}

	/**
	 * The two flags choose which rows to return. Both false gives an empty list without touching
	 * the database. Active only gives deleted = 0, deleted only gives deleted <> 0, and both true
	 * adds no where clause, so every user is returned.
	 */
	public List<UserEntity> findUsers(boolean active, boolean deleted) {
		log.debug("start findUsers(active=" + active + ", deleted=" + deleted + ")");
		if (!active && !deleted)
			return Collections.emptyList();

		List<UserEntity> users = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			if (active && !deleted) {
				inquiry.append("where ue.deleted = 0 ");
			} else if (!active && deleted) {
				inquiry.append("where ue.deleted <> 0 ");
			}
			inquiry.append("order by ue.username ");

			Query query = em.createQuery(inquiry.toString());
			users = query.getResultList();

		} catch (RuntimeException re) {
			log.warn("Error occured finding users: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("end findUsers(active=" + active + ", deleted=" + deleted + "). Result size: "
				+ (users == null ? "null" : users.size()) + ".");
		return users;
	}

	/**
	 * Same rows as findUsers(true, false): non-deleted users sorted by username.
	 */
	public List<UserEntity> findUsers() {
		log.debug("start findUsers()");
		List<UserEntity> users = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.deleted = 0 ");
			inquiry.append("order by ue.username ");

			Query query = em.createQuery(inquiry.toString());
			users = query.getResultList();

		} catch (RuntimeException re) {
			log.error("Exception occured finding users: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("findUsers result size: " + (users == null ? "null" : users.size()));
		return users;
	}

	/**
	 * Loads a user by username, deleted or not, with its lan devices, its gateway clients and
	 * those clients' lan devices in one query.
	 */
	public UserEntity getUserDetailsByName(String username) {
		log.debug("start getUserDetailsByName(username=" + username + ")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("left join fetch ue.lanDevices as device ");
			inquiry.append("left join fetch ue.gatewayClients as client ");
			inquiry.append("left join fetch client.lanDevices as gcDevice ");
			inquiry.append("where  ue.username = :username ");
			// Ascending order on deleted puts the row with the lowest deleted value first. Since
			// get(0) below keeps that row, a live row (deleted = 0) wins over rows with larger
			// deleted values for the same username.
			inquiry.append("order by ue.deleted ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("username", username);

			List<UserEntity> users = query.getResultList();
			// The fetch joins repeat the user once per joined row, so only the first row is kept.
			user = users.isEmpty() ? null : users.get(0);
		} catch (NoResultException nre) {
			log.debug("Not found user for username " + username);
		} catch (RuntimeException re) {
			log.error("Error finding users by username=" + username + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;
	}

	/**
	 * Counts non-deleted users; returns null rather than zero when the query fails.
	 */
	public Long countRegistredUsers() {
		log.debug("start countRegistredUsers()");
		Long result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ue) from UserEntity ue ");
			inquiry.append("where ue.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			result = (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error occured counting registered users: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("exit countRegistredUsers(): " + result);
		return result;
	}

	/**
	 * Returns rows of {day, count} from a native SQL query, where count(id) counts only matching
	 * user ids, so a day with no registrations gives 0. A null dateFrom starts at the day of the
	 * earliest added_date in user. A null dateTo ends today.
	 */
	public List<Object[]> getUserRegistrationsPerDay(final Date dateFrom, final Date dateTo) {
		log.debug("start getUserRegistrationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			// native query: the reportingdate table supplies one row per day, so days without registrations are included
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(id) from user ");
			// The join keeps every reportingdate row, so days without any registration still
			// appear in the result.
			inquiry.append("right outer join reportingdate on date_date = date(added_date) ");
			inquiry.append("where ");
			if (dateFrom == null)
				inquiry.append("date_date >= date((select min(added_date) from user)) ");
			else
				inquiry.append("date_date >= :dateFrom ");
			if (dateTo == null)
				inquiry.append(" and date_date <= date(now()) ");
			else
				inquiry.append(" and date_date <= :dateTo ");
			inquiry.append("group by date_date ");

			Query query = em.createNativeQuery(inquiry.toString());
			// A parameter is bound only when its placeholder was added above; binding a name that
			// is absent from the query would fail.
			if (dateFrom != null)
				query.setParameter("dateFrom", dateFrom);
			if (dateTo != null)
				query.setParameter("dateTo", dateTo);
			result = query.getResultList();

		} catch (RuntimeException re) {
			log.error("Error occured counting registered users per day: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("exit getUserRegistrationsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * Cross joins reportingdate with user and keeps the pairs where the user was added on or
	 * before that day. Each day's count is therefore the running total of registrations: users
	 * added on days 1, 1 and 3 give 2 for day 2 and 3 for day 3. Days before the first
	 * registration have no matching pair and so no row.
	 */
	public List<Object[]> getCumulatedUserRegistrationsPerDay(final Date dateFrom, final Date dateTo) {
		log.debug("start getCumulatedUserRegistrationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select d.date_date, count(*) from reportingdate d, user u ");
			// The upper bound is always yesterday, so today's registrations are never part of the
			// result.
			inquiry.append("where d.date_date >= date(u.added_date) and d.date_date <= date(now() - interval 1 day) ");
			// The range filter applies only when both dates are given; if only one is given, it is
			// ignored and the full range up to yesterday is returned.
			if (dateFrom != null && dateTo != null)
				inquiry.append("and d.date_date >= date(:dateFrom) and d.date_date <= date(:dateTo) ");
			inquiry.append("group by d.date_date ");
			Query query = em.createNativeQuery(inquiry.toString());
			if (dateFrom != null && dateTo != null) {
				query.setParameter("dateFrom", dateFrom);
				query.setParameter("dateTo", dateTo);
			}
			result = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error occured counting cumulated registered users per day: " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("exit getCumulatedUserRegistrationsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * Substring search on username that can include deleted users.
	 */
	public List<UserEntity> findUsersByName(String name, boolean fetchDeleted) {
		log.debug("start findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + ")");
		List<UserEntity> users = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			// The pattern is lowercased before it is bound, but the column is compared unchanged.
			inquiry.append("where ue.username like lower(:name) ");
			if (!fetchDeleted)
				inquiry.append("and ue.deleted = 0 ");
			inquiry.append("order by ue.username ");

			Query query = em.createQuery(inquiry.toString());
			// For example, name "Ann" becomes "%ann%". A null or empty name binds just "%", which
			// matches every non-null username.
			if (name != null && !name.isEmpty()) {
				query.setParameter("name", "%" + name.toLowerCase() + "%");
			} else {
				query.setParameter("name", "%");
			}

			users = query.getResultList();
		} catch (RuntimeException re) {
			log.warn("Failed to findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("end findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + "). Result size: "
				+ (users == null ? "null" : users.size()) + ".");
		return users;
	}
	
	/**
	 * fetchDeleted true returns every user; false keeps only deleted = 0. Either way the list is
	 * ordered by username.
	 */
	public List<UserEntity> findUsers(boolean fetchDeleted) {
		log.debug("start findUsers(fetchDeleted=" + fetchDeleted + ")");
		List<UserEntity> users = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			if (!fetchDeleted)
				inquiry.append("where ue.deleted = 0 ");
			inquiry.append("order by ue.username ");

			Query query = em.createQuery(inquiry.toString());
			users = query.getResultList();
		} catch (RuntimeException re) {
			log.warn("Failed to findUsers(fetchDeleted=" + fetchDeleted + "): " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("end findUsers(fetchDeleted=" + fetchDeleted + "). Result size: "
				+ (users == null ? "null" : users.size()) + ".");
		return users;
	}

	/**
	 * Highest deleted value among all rows with this username, or null on error. An aggregate over
	 * no matching rows still returns one row, with a null value, so an unknown username gives null
	 * through the normal return.
	 */
	public Integer getMaxDeletedValueByUsername(String username) {
		log.debug("start getMaxDeletedValueByUsername(username=" + username + ")");
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select max(ue.deleted) from UserEntity ue ");
			inquiry.append("where ue.username = :username ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("username", username);

			return (Integer) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found max deleted value for username=" + username + ": " + nre.getMessage());
		} catch (RuntimeException re) {
			log.error("Error finding max deleted value by username=" + username + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Single non-deleted user with this SSO id; null if there is none, several, or the query
	 * fails.
	 */
	public UserEntity findUserBySsoId(String ssoId) {
		log.debug("start findUserBySsoId(ssoId=" + ssoId + ")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.ssoId = :ssoId ");
			inquiry.append("and ue.deleted = 0");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoId", ssoId);

			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for ssoId " + ssoId);
		} catch (RuntimeException re) {
			log.error("Error finding users by ssoId=" + ssoId + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		return user;
	}
	
	/**
	 * The path ue.ssoService.name makes an inner join, so users with no SSO service never match.
	 * Both the SSO id and the service name must match.
	 */
	public UserEntity findUserBySsoIdAndSsoServiceName(String ssoId, String ssoName) {
		log.debug("start findUserBySsoIdAndServiceName(ssoId=" + ssoId + ", serviceName="+ssoName+")");
		UserEntity user = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ue from UserEntity ue ");
			inquiry.append("where ue.ssoId = :ssoId ");
			inquiry.append("and ue.ssoService.name = :ssoName ");
			inquiry.append("and ue.deleted = 0");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoId", ssoId);
			query.setParameter("ssoName", ssoName);

			user = (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found user for ssoId " + ssoId+" and name "+ssoName);
		} catch (RuntimeException re) {
			log.error("Error finding users by ssoId=" + ssoId + " and name="+ssoName + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}
		log.debug("finish findUserBySsoIdAndServiceName(ssoId=" + ssoId + ", serviceName="+ssoName+") user = "+(user != null ? user.toString() : null));
		return user;
	}

	/**
	 * Follows a lan device to its owning user, with no deleted filter on the user. No match and
	 * query errors both give null; only errors are logged.
	 */
	public UserEntity geUserByDeviceId(Integer deviceId) {
		log.trace("start getUserByDeviceId(deviceId="+deviceId+")");
		try {
		
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld.user from LanDeviceEntity ld where ld.lanDeviceId = :deviceId");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("deviceId", deviceId);

			return (UserEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException re) {
			log.error("Error finding user for device with lanDeviceId="+deviceId+": "+re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs the named query UserEntity.FIND_BY_ID. A null id is logged and answered with null
	 * before any query is made.
	 */
	public UserEntity getUserById(Integer id) {
		if (id == null) {
			log.error(ErrorMessages.FIND_BY_NULL_ID_REQUEST);
			return null;
		}

		try {
			TypedQuery<UserEntity> query = em.createNamedQuery("UserEntity.FIND_BY_ID", UserEntity.class);
			query.setParameter("id", id);
			return query.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("UserEntity.FIND_BY_ID",
					"select u from UserEntity u where u.id = :id", ex));
			if (log.isDebugEnabled())
				ex.printStackTrace();
			throw ex;
		}
	}
	
}

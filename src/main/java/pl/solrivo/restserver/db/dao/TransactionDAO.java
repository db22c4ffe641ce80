/*
 * Stores, merges and queries TransactionEntity rows through a JPA EntityManager. Lookups by id, or
 * by id and timestamp, expect at most one match. The two findTransactions overloads build a JPQL
 * string from whichever filters are non-null, then bind exactly those parameters. Each method
 * catches persistence exceptions itself and reports failure through the log and a null or
 * unchanged return value rather than by throwing, so callers must check results.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.util.Utils;

@Repository
public class TransactionDAO {

	private static Logger log = Logger.getLogger(TransactionDAO.class);

	/**
	 * Injected by the JPA container; every write and query below goes through this one persistence
	 * context.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Returns the same instance whether or not persist succeeded, because a failure is only
	 * logged, so the return value alone does not show that the row was stored.
	 */
	public TransactionEntity createTransaction(TransactionEntity transaction) {
		log.debug("start createTransaction(transaction=" + transaction + ")");
		try {
			em.persist(transaction);
		} 
		catch (RuntimeException re) {
			log.error("Exception creating transaction: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return transaction;
	}
	
	/**
	 * merge returns a managed copy, so callers should keep the returned object rather than the one
	 * passed in; null means merge threw.
	 */
	public TransactionEntity updateTransaction(TransactionEntity transaction) {
		log.debug("start updateTransaction(transaction=" + transaction + ")");
		try {
			return em.merge(transaction);
		} 
		catch (RuntimeException re) {
			log.error("Exception updating transaction: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Returns null when no row matches, when more than one does, or on an IllegalStateException;
	 * other runtime exceptions are not caught and reach the caller.
	 */
	public TransactionEntity findTransactionById(Integer transactionId) {
		log.debug("start findTransactionById(findTransactionById=" + transactionId + ")");
		TransactionEntity transaction = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select t from TransactionEntity t ");
			inquiry.append("where t.transactionId = :transactionId ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("transactionId", transactionId);
			transaction = (TransactionEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one transaction for transactionId=" + transactionId);
		} catch (NoResultException nre) {
			log.info("No transaction found for transactionId=" + transactionId);
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding transaction for transactionId=" + transactionId);
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}
		log.debug("exit findTransactionById(findTransactionById=" + transactionId + "): "
				+ transaction + ".");
		return transaction;
	}
	
	/**
	 * Same null rules as findTransactionById; the stored timestamp must equal the given Date for a
	 * row to match.
	 */
	public TransactionEntity findTransactionByIdAndTimestamp(Integer transactionId, Date timestamp) {
		log.debug("start findTransactionByIdAndTimestamp(transactionId=" + transactionId
				+ ", timestamp=" + timestamp + ")");
		TransactionEntity transaction = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select t from TransactionEntity t ");
			inquiry.append("where t.transactionId = :transactionId ");
			inquiry.append("and t.timestamp = :timestamp ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("transactionId", transactionId);
			query.setParameter("timestamp", timestamp);
			transaction = (TransactionEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one transaction for transactionId=" + transactionId + 
												" and timestamp=" + timestamp + ".");
		} catch (NoResultException nre) {
			log.info("No transaction found for transactionId=" + transactionId + 
											" and timestamp=" + timestamp + ".");
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding transaction for transactionId=" + transactionId + 
					  						" and timestamp=" + timestamp + ".");
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}
		log.debug("exit findTransactionByIdAndTimestamp(transactionId=" + transactionId + 
												   ", timestamp=" + timestamp + "): "
				+ transaction + ".");
		return transaction;
	}
	
	/**
	 * Filters on user id, date range and a status substring, newest first; each null argument
	 * drops its filter, so all nulls return every transaction. Returns null, not an empty list,
	 * when the query throws.
	 */
	@SuppressWarnings("unchecked")
	public List<TransactionEntity> findTransactions(Integer userId, Date dateFrom, Date dateTo, String status) {
		log.debug("start findTransactions(userId=" + userId + ", dateFrom=" + dateFrom + 
											 ", dateTo=" + dateTo + ", status=" +status + ")");
		List<TransactionEntity> transactions = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select t from TransactionEntity t ");
			
			// Clauses are collected first so the first one follows "where" and the rest are joined
			// with "and".
			List<String> whereElements = new ArrayList<String>();
			if(userId != null) {
				whereElements.add("t.user.id = :userId ");
			}
			if(dateFrom != null) {
				whereElements.add("t.timestamp >= :dateFrom ");
			}
			if(dateTo != null) {
				whereElements.add("t.timestamp <= :dateTo ");
			}
			if(status != null) {
				whereElements.add("t.status like lower(:status) ");
			}
			
			// Example: userId=5 and status "paid" with both dates null give "select t from
			// TransactionEntity t where t.user.id = :userId and t.status like lower(:status) order
			// by t.timestamp desc".
			if (!whereElements.isEmpty()) {
				inquiry.append("where ");
				boolean firstWhere = true;
				for (String whereElement : whereElements) {
					if (firstWhere) {
						inquiry.append(whereElement);
						firstWhere = false;
					} else {
						inquiry.append("and ").append(whereElement);
					}
				}
			}
			
			inquiry.append("order by t.timestamp desc ");
			// Each setParameter below must use the same null test as its clause above; binding a
			// name the query lacks, or leaving one unbound, makes JPA throw and the method return
			// null.
			Query query = em.createQuery(inquiry.toString());
			if(userId != null) {
				query.setParameter("userId", userId);
			}
			// dateFrom is passed through Utils.adjustTime with 0, 0, 0, 0 and dateTo with 23, 59,
			// 59, 999; both are bound as TIMESTAMP so the time part counts in the comparison.
			if(dateFrom != null) {
				query.setParameter("dateFrom", Utils.adjustTime(dateFrom, 0, 0, 0, 0),
												TemporalType.TIMESTAMP);
			}
			if(dateTo != null) {
				query.setParameter("dateTo", 
						Utils.adjustTime(dateTo, 23, 59, 59, 999), TemporalType.TIMESTAMP);
			}
			// The % on both sides makes the like a substring match, so "paid" binds as "%paid%"
			// and also matches a status such as "unpaid".
			if(status != null) {
				query.setParameter("status", "%" + status + "%");
			}
			transactions = (List<TransactionEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error getting transaction for userId=" + userId + ", dateFrom=" + dateFrom + 
					  ", dateTo=" + dateTo + ", status=" +status + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("end findTransactions(userId=" + userId + ", dateFrom=" + dateFrom + 
					  		", dateTo=" + dateTo + ", status=" +status + "): result size: " + 
					  		(transactions == null ? "null" : transactions.size()) );
		return transactions;
	}
	
	/**
	 * Builds its query the same way as the other overload, but filters on a username substring
	 * instead of a user id.
	 */
	@SuppressWarnings("unchecked")
	public List<TransactionEntity> findTransactions(Date dateFrom, Date dateTo, String username, String status) {
		log.debug("start findTransactions(, dateFrom=" + dateFrom + 
											  ", dateTo=" + dateTo + "username=" + username +
											 ", status=" + status + ")");
		List<TransactionEntity> transactions = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select t from TransactionEntity t ");
			
			List<String> whereElements = new ArrayList<String>();
			if(dateFrom != null) {
				whereElements.add("t.timestamp >= :dateFrom ");
			}
			if(dateTo != null) {
				whereElements.add("t.timestamp <= :dateTo ");
			}
			if(username != null) {
				whereElements.add("t.user.username like lower(:username) ");
			}
			if(status != null) {
				whereElements.add("t.status like lower(:status) ");
			}
			
			if (!whereElements.isEmpty()) {
				inquiry.append("where ");
				boolean firstWhere = true;
				for (String whereElement : whereElements) {
					if (firstWhere) {
						inquiry.append(whereElement);
						firstWhere = false;
					} else {
						inquiry.append("and ").append(whereElement);
					}
				}
			}
			
			inquiry.append("order by t.timestamp desc ");
			Query query = em.createQuery(inquiry.toString());
			if(dateFrom != null) {
				query.setParameter("dateFrom", Utils.adjustTime(dateFrom, 0, 0, 0, 0), 
						TemporalType.TIMESTAMP);
			}
			if(dateTo != null) {
				query.setParameter("dateTo", Utils.adjustTime(dateTo, 23, 59, 59, 999),
								TemporalType.TIMESTAMP);
			}
			// Bound as a %...% pattern like status, so "ann" matches any username that contains
			// it.
			if(username != null) {
				query.setParameter("username", "%" + username + "%");
			}
			if(status != null) {
				query.setParameter("status", "%" + status + "%");
			}
			transactions = (List<TransactionEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Error getting transaction for username=" + username + ", dateFrom=" + dateFrom + 
					  ", dateTo=" + dateTo + ", status=" +status + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("end findTransactions(username=" + username + ", dateFrom=" + dateFrom + 
					  					", dateTo=" + dateTo + ", status=" +status + "): result size: " + 
					  					(transactions == null ? "null" : transactions.size()) );
		return transactions;
	}
}

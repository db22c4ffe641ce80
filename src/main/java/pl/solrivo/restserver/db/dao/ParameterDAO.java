/*
 * Spring repository for ParameterEntity rows, looked up by their code: insert, merge-based update,
 * and two lookups by code that run the same query and differ only in log levels. Failures are
 * logged and hidden. Lookups return null both when no row exists and on any other error, including
 * duplicate codes.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ParameterEntity;

@Repository
public class ParameterDAO {
	private static Logger log = Logger.getLogger(ParameterDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * save new parameter
	 *
	 * @param parameter
	 * @return the added ParameterEntity
	 */
	public ParameterEntity createParameter(ParameterEntity parameter) {
		log.trace("start createParameter(parameter=" + parameter + ")");
		try {
			// The argument itself becomes managed and is returned even if persist fails, so a
			// returned object does not prove the row was stored.
			em.persist(parameter);
		} catch (RuntimeException re) {
			log.error("Exception creating parameter: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return parameter;
	}

	/**
	 * update parameter
	 *
	 * @param parameter
	 * @return updated ParameterEntity
	 */
	public ParameterEntity update(ParameterEntity parameter) {
		log.trace("start update(parameter=" + parameter + ")");
		ParameterEntity mergedParameter = null;
		try {
			// Callers continue with the returned managed copy; null means the merge failed.
			mergedParameter = em.merge(parameter);
		} catch (Exception re) {
			log.error("Exception saving parameter: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedParameter;
	}

	public ParameterEntity getParameter(String code) {
		log.debug("start getParameter(code=" + code + ")");
		ParameterEntity parameter = null;
		try {

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pe from ParameterEntity pe ");
			inquiry.append("where pe.code = :code");
			log.trace("sql: " + inquiry.toString());

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("code", code);

			// No match throws NoResultException, which is handled quietly at debug level.
			// Duplicate codes throw NonUniqueResultException, which falls into the
			// RuntimeException branch and is logged as an error.
			parameter = (ParameterEntity) query.getSingleResult();

		} catch (NoResultException nre) {
			log.debug("Not found parameter for code=" + code + ".");
		} catch (RuntimeException re) {
			log.error("Error finding parameter for code=" + code + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.trace("exit getParameter(code=" + code + "): " + parameter);
		return parameter;
	}

	/**
	 * get ParameterEntity
	 *
	 * @param code
	 * @return ParameterEntity
	 */
	public ParameterEntity findParameterByParameterCode(String code) {
		log.trace("start findParameterByParameterCode(code=" + code + ")");
		ParameterEntity parameter = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pe from ParameterEntity pe ");
			inquiry.append("where pe.code = :code ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("code", code);
			// Same query as getParameter; the only difference is that the not-found message is
			// logged at trace level instead of debug.
			parameter = (ParameterEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.trace("Not found parameter for code=" + code + ".");
		} catch (RuntimeException re) {
			log.error("Error finding parameter for code=" + code + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.trace("exit findParameterByParameterCode(code=" + code + "): " + parameter);
		return parameter;
	}

}

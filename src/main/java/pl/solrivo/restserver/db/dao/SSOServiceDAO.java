/*
 * Reads SSOServiceEntity rows by id or name, lists the distinct service names, and can detach a
 * service from the persistence context. The single-row finders catch only three JPA exceptions and
 * log each at error level, returning null. The name list returns null on any runtime failure.
 * Callers that change a returned entity without wanting the change saved can detach it first.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.SSOServiceEntity;

@Repository
public class SSOServiceDAO {

	private static Logger log = Logger.getLogger(SSOServiceDAO.class);
	@PersistenceContext
	private EntityManager em;
	/**
	 * Injected but not referenced by any method here.
	 */
	@Autowired
	private JpaTransactionManager txManager;

	public SSOServiceDAO() {
		super();
	}
	
	/**
	 * After detach, changes to the entity are no longer tracked and will not be flushed; call
	 * merge to reattach it.
	 */
	public void detach(SSOServiceEntity ssoService) {
		em.detach(ssoService);
	}

	public SSOServiceEntity findSSOServiceById(Integer ssoServiceId) {
		log.debug(new StringBuilder("start findSSOServiceById(")
				.append(ssoServiceId)
				.append(")").toString());

		SSOServiceEntity ssoService = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			// distinct drops repeated copies of the same entity that a join or fetch could
			// produce.
			inquiry.append("select distinct ss from SSOServiceEntity ss ");
			inquiry.append("where ss.ssoSeviceId = :ssoServiceId ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoServiceId", ssoServiceId);
			ssoService = (SSOServiceEntity)query.getSingleResult();
			
		} catch (NonUniqueResultException nure) {
			// Duplicate ids are logged and null is returned, not an exception.
			log.error(new StringBuilder("Found more than one sso service for id ")
					.append(ssoServiceId).toString());			
		} catch (NoResultException nre) {
			log.error(new StringBuilder("Not found sso service for id ")
					.append(ssoServiceId).toString());
		} catch (IllegalStateException ise) {
			// Only NonUniqueResultException, NoResultException and IllegalStateException are
			// caught; any other runtime exception from the query reaches the caller.
			log.error(new StringBuilder("Exception occurred finding sso service for id ")
					.append(ssoServiceId).toString());	
		}

		log.debug(new StringBuilder("finish findSSOServiceById(")
				.append(ssoServiceId)
				.append(") = ")
				.append(ssoService!=null?ssoService.toString():null)
				.toString());
		return ssoService;
	}

	public SSOServiceEntity findSSOServiceByName(String name) {
		log.debug(new StringBuilder("start findSSOServiceByName(")
				.append(name)
				.append(")").toString());

		SSOServiceEntity ssoService = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct ss from SSOServiceEntity ss ");
			inquiry.append("where ss.name = :name ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("name", name);
			// With two services named "x", NonUniqueResultException is logged and the method
			// returns null.
			ssoService = (SSOServiceEntity)query.getSingleResult();
			
		} catch (NonUniqueResultException nure) {
			log.error(new StringBuilder("Found more than one sso service for name ")
					.append(name).toString());			
		} catch (NoResultException nre) {
			log.error(new StringBuilder("Not found sso service for name ")
					.append(name).toString());
		} catch (IllegalStateException ise) {
			log.error(new StringBuilder("Exception occurred finding sso service for name ")
					.append(name).toString());	
		}

		log.debug(new StringBuilder("finish findSSOServiceByName(")
				.append(name)
				.append(") = ")
				.append(ssoService!=null?ssoService.toString():null)
				.toString());
		return ssoService;
	}

	public List<String> getAllSSONames() {
		log.debug("start getAllSSONames");
		
		List<String> names = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			// Selects only the name column, so each element is a String, and distinct removes
			// repeated names.
			inquiry.append("select distinct ss.name from SSOServiceEntity ss ");
			
			Query query = em.createQuery(inquiry.toString());
			// Unchecked assignment from the raw list; it is empty when no service exists.
			names = query.getResultList();
			
		} catch (RuntimeException re) {
			log.error("Exception occured finding sso names");
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
		}

		log.debug(new StringBuilder("finish getAllSSONames = ")
				.append(names!=null?names.toString():null)
				.toString());
		// Null only when the query failed, never for an empty table.
		return names;
		
	}

}

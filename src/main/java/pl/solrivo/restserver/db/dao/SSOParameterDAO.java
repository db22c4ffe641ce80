/*
 * Finds one SSOParameterEntity by the name of its SSO service and the parameter's code, returning
 * null when nothing matches or the query fails. It uses the injected EntityManager, keeps no other
 * state, and logs entry, exit and failures as the other finders do.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.SSOParameterEntity;

@Repository
public class SSOParameterDAO {

	private static Logger log = Logger.getLogger(SSOParameterDAO.class);
	@PersistenceContext
	private EntityManager em;

	public SSOParameterDAO() {
		super();
	}

	public SSOParameterEntity findSSOParameter(String ssoName, String parameterName) {
		log.debug(new StringBuilder("start findSSOParameter(")
				.append("ssoName=").append(ssoName)
				.append(", parameterName=").append(parameterName)
				.append(")").toString());
		SSOParameterEntity ssoParameter = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			// IN(...) joins each service to its parameters, so the lookup goes from service name
			// to parameter code; parameterName is compared with sp.code.
			inquiry.append("select sp from SSOServiceEntity ss, in(ss.parameters) sp ");
			inquiry.append("where ss.name = :ssoName ");
			inquiry.append("and sp.code = :parameterName ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoName", ssoName);
			query.setParameter("parameterName", parameterName);
			// Two services with the same name that both hold the code cause
			// NonUniqueResultException, which is caught below as a RuntimeException, and null is
			// returned.
			ssoParameter = (SSOParameterEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No ssoParameter found for ")
					.append("ssoName=").append(ssoName)
					.append(" and parameterName=").append(parameterName)
					.append(".")
					.toString());
		} catch(RuntimeException e) {
			// Swallowed like the not-found case, so null stands for both a missing parameter and
			// an error.
			log.warn(new StringBuilder("Error occured during finding ssoParameter for ")
					.append("ssoName=").append(ssoName)
					.append(" and parameterName=").append(parameterName)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findSSOParameter(")
				.append("ssoName=").append(ssoName)
				.append(", parameterName=").append(parameterName)
				.append("): ").append(ssoParameter)
				.append(".")
				.toString());
		return ssoParameter;
	}

}

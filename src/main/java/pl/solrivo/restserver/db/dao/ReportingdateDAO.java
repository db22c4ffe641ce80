/*
 * Stores new Reportingdate rows through the injected EntityManager and returns the same instance.
 * Failures are logged at error level and rethrown, so the caller's transaction sees them.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.Reportingdate;

@Repository
public class ReportingdateDAO {

	private static Logger log = Logger.getLogger(ReportingdateDAO.class);
	@PersistenceContext
	private EntityManager em;

	public ReportingdateDAO() {
		super();
	}

	public Reportingdate createReportingdate(Reportingdate reportingdate) {
		log.debug(new StringBuilder("start createReportingdate(")
				.append("reportingdate=").append(reportingdate)
				.append(")").toString());
		try {
			// persist makes the passed object managed instead of copying it; a transaction-scoped
			// EntityManager needs an active transaction here.
			em.persist(reportingdate);
		} catch (RuntimeException re) {
			log.error(new StringBuilder("Exception creating reportingdate: ").append(re.getMessage()).toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
			throw re;
		}
		return reportingdate;
	}

}

/*
 * Spring repository that picks, for a device MAC address, the GatewayClientVersionEntity whose
 * macPrefix matches it most specifically, and can detach such an entity from the persistence
 * context. A failed or empty lookup is logged and returns null.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;

@Repository
public class GatewayClientVersionDAO {
	private static Logger log = Logger.getLogger(GatewayClientVersionDAO.class);

	@PersistenceContext
	private EntityManager em;
	@Autowired
	private JpaTransactionManager txManager;
	
    /**
     * Removes the given object from the persistence context, so that future
     * changes to the entity will not be persisted automatically.
     */
    public void detach(GatewayClientVersionEntity gatewayClientVersion){
        em.detach(gatewayClientVersion); 
    }
    
 	/**
	 * 
	 * @param mac
	 * @return GatewayClientVersionEntity
	 */
	public GatewayClientVersionEntity findBestMatchedGatewayClientVersion(String mac) {
		log.debug("start findBestMatchedGatewayClientVersion(mac=" + mac + ")");
		GatewayClientVersionEntity gatewayClientVersion = null;
		try {

			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gcv from GatewayClientVersionEntity gcv ");
			// Keeps rows whose macPrefix is a leading part of the given MAC: the prefix followed
			// by '%' is the LIKE pattern, and the MAC is the value tested against it.
			inquiry.append("where :mac like concat(gcv.macPrefix,'%') ");
			// Descending order combined with a single result keeps the longest matching prefix.
			// For mac 00:1A:2B:3C with prefixes 00:1A and 00:1A:2B, both match, and 00:1A:2B comes
			// first because a string that extends another sorts after it.
			inquiry.append("order by gcv.macPrefix desc ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("mac", mac);
			query.setMaxResults(1);

			// When no prefix matches, getSingleResult throws NoResultException and null is
			// returned.
			gatewayClientVersion = (GatewayClientVersionEntity) query.getSingleResult();

		} catch (NonUniqueResultException nure) {
			log.warn("Found more than one gateway client version for mac " + mac);
			} catch (NoResultException nre) {
			log.info("Not found gateway client version for mac " + mac);
		} catch (IllegalStateException ise) {
			log.warn("Exception occurred finding gateway client version for mac " + mac);
			}
		log.debug("exit findBestMatchedGatewayClientVersion(mac=" + mac
				+ ") gatewayClientVersion = "
				+ (gatewayClientVersion != null ? gatewayClientVersion.toString() : null));
		return gatewayClientVersion;
	}

}

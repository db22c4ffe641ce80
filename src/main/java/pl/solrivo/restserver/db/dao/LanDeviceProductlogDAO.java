/*
 * Spring repository that inserts and merges LanDeviceProductlogEntity rows through the injected
 * EntityManager, returning null instead of throwing when the persistence call fails.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.LanDeviceProductlogEntity;

@Repository
public class LanDeviceProductlogDAO {
	private static Logger log = Logger.getLogger(UserproductlogDAO.class);

    
	@PersistenceContext
	private EntityManager em;
	
	public LanDeviceProductlogEntity persist(LanDeviceProductlogEntity lanDeviceProductlogEntity){
		log.debug("start persist(lanDeviceProductlogEntity="+lanDeviceProductlogEntity+")");
		try{
			// persist makes this very instance managed, so it is the one returned. Any exception,
			// checked or unchecked, yields null.
			em.persist(lanDeviceProductlogEntity);
			return lanDeviceProductlogEntity;
		}catch(Exception re){
			log.error("Exception persisting lanDeviceProductlogEntity: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
			return null;
		}
	}

	public LanDeviceProductlogEntity merge(LanDeviceProductlogEntity lanDeviceProductlogEntity){
		log.debug("start merge(lanDeviceProductlogEntity="+lanDeviceProductlogEntity+")");
		LanDeviceProductlogEntity mergedLanDeviceProductlogEntity = null;
		try{
			
			// Holds the managed copy from merge, which may be a different object from the
			// argument; it stays null on failure.
			mergedLanDeviceProductlogEntity = em.merge(lanDeviceProductlogEntity);
		}catch(Exception re){
			log.error("Exception merging lanDeviceProductlogEntity: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return mergedLanDeviceProductlogEntity;
	}
}

/*
 * Reads and writes LAN device rows for a REST server through a container-managed JPA
 * EntityManager. Most lookups build JPQL that filters on the owner, the gateway client, the MAC,
 * the alarm-user parameter or shares, and usually on the soft-delete flag. A few reporting and
 * naming queries use native SQL instead, and their dialect is chosen by databaseType, which Spring
 * sets from database.url before any of them run. Writes need an active transaction: either the
 * caller's, or one that saveLanDeviceWithTransaction or updateLanDeviceWithTransaction opens
 * through txManager. Many methods log a failure and return null or false instead of throwing, so
 * callers must check for null.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.util.Utils;

/**
 * Spring repository bean; persist, merge and remove here only reach the database when a
 * transaction is active, either the caller's or one opened by the two *WithTransaction methods.
 */
@Repository
public class LanDeviceDAO {

	/**
	 * Stack traces are printed only when debug logging is on; the other failure paths log just a
	 * message.
	 */
	private static Logger log = Logger.getLogger(LanDeviceDAO.class);
	/**
	 * Shared, thread-bound EntityManager proxy injected by Spring; entities it returns stay
	 * managed only for the life of the current persistence context.
	 */
	@PersistenceContext  private EntityManager em;
	
	/**
	 * Used only by the *WithTransaction methods to begin, commit and roll back transactions in
	 * code instead of by annotation.
	 */
	@Autowired private JpaTransactionManager txManager;
	
	/**
	 * Chooses the SQL dialect for the native queries, such as trunc/sysdate/nvl versus
	 * date/now/ifnull.
	 */
	private enum DatabaseType {
		MYSQL, ORACLE
	}
	
	/**
	 * Null until setDatabaseType runs. The native reporting queries treat any value other than
	 * ORACLE as MySQL, while getFindMaxDeviceIndexInquiry treats any value other than MYSQL as
	 * Oracle.
	 */
	private DatabaseType databaseType;
	
	public LanDeviceDAO() {
		super();
	}	
	
	@Value("${database.url}")
	public void setDatabaseType(String databaseUrl) {
		if(Utils.isBlank(databaseUrl)) {
			throw new IllegalArgumentException("databaseUrl is blank");
		}
		if(databaseUrl.toLowerCase().startsWith("jdbc:mysql:")) {
			databaseType = DatabaseType.MYSQL;
		}
		else if(databaseUrl.toLowerCase().startsWith("jdbc:oracle:")) {
			databaseType = DatabaseType.ORACLE;
		}
		else {
			throw new IllegalArgumentException("unsupported database type");
		}
	}
	
	/**
	 * Stops the persistence context from tracking the entity, so later setter calls on it are not
	 * flushed until it is passed to updateLanDevice and merged.
	 */
	public void detach(LanDeviceEntity lanDevice){
		em.detach(lanDevice);
	}
	
	/**
	 * Passes a null device class, which leaves the class filter out of the query.
	 */
	public List<LanDeviceEntity> findLanDevicesByUserId(Integer userId, boolean fetchEvents) {
		return findLanDevicesByUserId(userId, fetchEvents, (String) null);
	}
	
	/**
	 * Lists a user's devices that are not soft-deleted, ordered by name, and can also load their
	 * events in the same query. Returns null rather than an empty list when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByUserId(Integer userId, boolean fetchEvents, String deviceClass) {
		log.debug("start findLanDevicesByUserId(userId=" + userId + ", fetchEvents=" + fetchEvents + ", deviceClass=" + deviceClass + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			// The distinct is needed when events are fetch-joined, because each event adds a row;
			// without it a device with three events would appear three times.
			inquiry.append("select distinct ld from LanDeviceEntity ld ");
			if(fetchEvents == true) {
				// A left join keeps devices that have no events, which an inner fetch join would
				// drop.
				inquiry.append("left join fetch ld.events ");
			}
			inquiry.append("where ld.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
			// This clause and the setParameter call below must stay in step: binding a parameter
			// the query does not contain, or leaving out one it does, makes the query fail and the
			// method return null.
			if(deviceClass != null) {
				inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
			}
			inquiry.append("order by ld.name ");
			
			Query query = em.createQuery(inquiry.toString());            
            query.setParameter("userId", userId);
            if(deviceClass != null) {
                query.setParameter("deviceClass", deviceClass);
            }
			
            lanDevices = (List<LanDeviceEntity>) query.getResultList();
            
            log.debug("exit findLanDevicesByUserId(userId=" + userId + ", fetchEvents=" + fetchEvents + ", deviceClass=" + deviceClass + "): " + lanDevices.size());
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices: " + re.getMessage() + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return lanDevices;
	}
	
	/**
	 * Lists devices owned by someone else that carry a share entry for userId, skipping
	 * soft-deleted devices. There is no distinct, so a device with two shares for the same user is
	 * returned twice.
	 */
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesSharedWithUser(Integer userId, String deviceClass) {
		log.debug("start findLanDevicesSharedWithUser(userId=" + userId + ", deviceClass=" + deviceClass + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld, in(ld.shares) share ");			
			// Excludes the user's own devices, so a device shared back to its owner does not show
			// up here as well as in findLanDevicesByUserId.
			inquiry.append("where ld.user.id <> :userId ");
			inquiry.append("and share.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
			if(deviceClass != null) {
				inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
			}
			inquiry.append("order by ld.name ");
			
			Query query = em.createQuery(inquiry.toString());            
            query.setParameter("userId", userId);
            if(deviceClass != null) {
                query.setParameter("deviceClass", deviceClass);
            }
			
            lanDevices = (List<LanDeviceEntity>) query.getResultList();
            
            log.debug("exit findLanDevicesByUserId(userId=" + userId + "): " + lanDevices.size());
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices.");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return lanDevices;
	}
	
	/**
	 * Requires that both the gateway client and the device belong to userId; the single :userId
	 * parameter is bound once and used in both conditions. Returns null on failure.
	 */
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByGatewayClientIdAndUserId(Integer gcId, Integer userId) {
		log.debug("start findLanDevicesByGatewayClientIdAndUserId(gcId=" + gcId + ", userId=" + userId + ")");
		
		// Holds every matching device, whatever its class.
		List<LanDeviceEntity> cameras = null;
		try {			
			String inquiry = "select ld from LanDeviceEntity ld where ld.gatewayClient.gatewayClientId = :gcId and ld.gatewayClient.user.id = :userId and ld.user.id = :userId and ld.deleted = false";
			Query query = em.createQuery(inquiry);
			query.setParameter("gcId", gcId);
            query.setParameter("userId", userId);
            cameras = (List<LanDeviceEntity>) query.getResultList();
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices for gateway client id " + gcId + " and user id " + userId + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return cameras;
	}
	
	/**
	 * Returns all non-deleted devices attached to the gateway client, in no defined order, or null
	 * if the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByGatewayClientId(Integer gcId) {
		log.debug("start findLanDevicesByGatewayClientId(gcId=" + gcId + ")");
		
		List<LanDeviceEntity> devices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld ");
			inquiry.append("where ld.gatewayClient.gatewayClientId = :gcId ");
			inquiry.append("and ld.deleted = false");
					
			Query query = em.createQuery(inquiry.toString());            
            query.setParameter("gcId", gcId);
            devices = (List<LanDeviceEntity>) query.getResultList();
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices for gateway client id " + gcId + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return devices;
	}
	
	/**
	 * Persists a new device together with its parameters. Each parameter is first pointed back at
	 * the device, so the relationship is set from the parameter side before persist. Any exception
	 * from persist, including a missing transaction, turns into a null return. Because persist
	 * usually reaches the database only at flush or commit, constraint errors can surface later at
	 * commit instead of here. lanDevice and its parameter collection must be non-null, since
	 * dump() and the loop are called before the try.
	 */
	public LanDeviceEntity saveLanDevice(LanDeviceEntity lanDevice){
		log.debug("start saveLanDevice(lanDevice=" + lanDevice.dump() + ")");
		
		for(LanDeviceParamEntity devParam:lanDevice.getLanDeviceParams()){
			devParam.setLanDevice(lanDevice);
		}
		
		try {
			em.persist(lanDevice);
		}
		catch (Exception re) {
			log.error("Exception saving lan device client: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
			lanDevice = null;
		}
		return lanDevice;
	}
	
	/**
	 * Loads a gateway client by id. It returns null when there is no match or more than one match,
	 * or on IllegalStateException; other runtime exceptions propagate to the caller.
	 */
	private GatewayClientEntity findGatewayClientById(Integer gatewayClientId) {		
		log.debug("start findGatewayClientById(gatewayClientId=" + gatewayClientId + ")");
		
        GatewayClientEntity gatewayClient = null;
        try {
        	StringBuilder inquiry = new StringBuilder("select gc from GatewayClientEntity gc ");
        	inquiry.append("where gc.gatewayClientId = :gatewayClientId");
        	
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("gatewayClientId",gatewayClientId);
            gatewayClient = (GatewayClientEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {
        	log.error("Found more than one gateway client for id " + gatewayClientId);
        }
        catch (NoResultException nre) {
            log.info("No found gateway client for id " + gatewayClientId);
        }
        catch (IllegalStateException ise) {
        	log.error("Exception occured finding gateway client for id " + gatewayClientId);
			if(log.isDebugEnabled()) {
				ise.printStackTrace();
			}
        }
        return gatewayClient;
    }
	
	/**
	 * Runs saveLanDevice inside a transaction that is begun here or joined if one already exists.
	 * When the attached gateway client has an id, the managed instance is loaded, every listed
	 * field is copied onto it from the incoming object, and that managed instance replaces it on
	 * the device. This way the device persists against a managed gateway client and the copied
	 * values are flushed at commit. saveLanDevice swallows persist errors, so such a failure still
	 * reaches the commit and returns null.
	 */
	public LanDeviceEntity saveLanDeviceWithTransaction(LanDeviceEntity lanDevice) {
		log.debug("start saveLanDeviceWithTransaction(lanDevice=" + lanDevice + ".");
        
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("saveLanDevice transaction");
        // With REQUIRED, a caller's transaction is joined. In that case the commit below does not
        // commit it, and a rollback only marks it rollback-only.
        def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
 
        TransactionStatus status = txManager.getTransaction(def);
        LanDeviceEntity result;
        try {
        // getGatewayClient() must be non-null. When its id is null the object is left as given and
        // persisted with the device as it stands.
        if(lanDevice.getGatewayClient().getGatewayClientId() != null) {
        	GatewayClientEntity gce = lanDevice.getGatewayClient();
        	// If no gateway client has this id, gc is null and the next line throws
        	// NullPointerException, which the catch turns into a rollback and rethrow.
        	GatewayClientEntity gc = findGatewayClientById(lanDevice.getGatewayClient().getGatewayClientId());
        	gc.setActivationDate(gce.getActivationDate());
			gc.setBuildNo(gce.getBuildNo());
			gc.setConnectedDate(gce.getConnectedDate());
			gc.setDeleted(gce.getDeleted());
			gc.setDeviceType(gce.getDeviceType());
			gc.setDisconnectedDate(gce.getDisconnectedDate());
			gc.setDomainRecordId(gce.getDomainRecordId());
			gc.setLocalAddressDns(gce.getLocalAddressDns());
			gc.setLocalDomainRecordId(gce.getLocalDomainRecordId());
			gc.setLogConf(gce.getLogConf());
			gc.setMac(gce.getMac());
			gc.setModificationDate(gce.getModificationDate());
			gc.setName(gce.getName());
			gc.setSerialNumber(gce.getSerialNumber());
			gc.setUpnpAddress(gce.getUpnpAddress());
			gc.setUpnpPort(gce.getUpnpPort());
			gc.setUpnpReason(gce.getUpnpReason());
			// The owner is copied too, so saving a device can reassign the gateway client's user.
			gc.setUser(gce.getUser());
			gc.setVersion(gce.getVersion());
        	lanDevice.setGatewayClient(gc);
        }
        result = saveLanDevice(lanDevice);
        }
        catch (RuntimeException re) {
        	// Rolls back before rethrowing, so the caller sees the original exception and no
        	// half-saved data stays behind.
        	txManager.rollback(status);
        	throw re;
        }
        // Outside the try: an exception thrown by commit itself propagates without the rollback
        // above.
        txManager.commit(status);
        return result;
    }
		
	/**
	 * merge returns a managed copy and leaves the argument detached, so callers must use the
	 * returned entity for later changes. Returns null when merge throws a runtime exception.
	 */
	public LanDeviceEntity updateLanDevice(LanDeviceEntity lanDevice) {
		log.debug("start updateLanDevice: " + lanDevice);
		
		LanDeviceEntity mergedLanDevice = null; 
		try {
			mergedLanDevice = em.merge(lanDevice);
        }
        catch (RuntimeException re) {
        	log.error("Exception updating lan device: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
        }
		return mergedLanDevice;
	}

	/**
	 * Same transaction setup as saveLanDeviceWithTransaction. updateLanDevice catches runtime
	 * exceptions itself, so a failed merge still reaches commit and shows up only as a null
	 * result.
	 */
	public LanDeviceEntity updateLanDeviceWithTransaction(LanDeviceEntity lanDevice) {
		log.debug("start updateLanDeviceWithTransaction(lanDevice=" + lanDevice + ".");
        
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("updateLanDevice transaction");
        def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
 
        TransactionStatus status = txManager.getTransaction(def);
        
        LanDeviceEntity result = updateLanDevice(lanDevice);
        
        txManager.commit(status);
        return result;
        
    }
	
	/**
	 * Shortcut with the defaults: gateway client and descriptor not fetched, user fetched,
	 * non-deleted rows only.
	 */
	public LanDeviceEntity findLanDeviceById(Integer lanDeviceId) {
		return findLanDeviceById(lanDeviceId, false, false, false);
	}
	
	/**
	 * Shortcut that selects by delete flag; it keeps the five-argument method's exact match on
	 * that flag.
	 */
	public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean deleted) {
		return findLanDeviceById(lanDeviceId, false, false, deleted);
	}
	
	public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc) {
		return findLanDeviceById(lanDeviceId, fetchGatewayClient, fetchDeviceDesc, false);
	}
	
	/**
	 * Always fetches the owning user, because it passes true for fetchUser.
	 */
	public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean deleted) {
		return findLanDeviceById(lanDeviceId, fetchGatewayClient, fetchDeviceDesc, true, deleted);
	}
	
	/**
	 * Loads one device by id and can fetch the gateway client, descriptor and user in the same
	 * query. The fetch joins are inner joins, so with a flag set, a device whose association is
	 * null is not found and null is returned. The delete flag must match exactly: deleted=true
	 * finds only a soft-deleted device, never a live one.
	 */
	public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean fetchUser, boolean deleted) {
		log.debug("start findLanDeviceById(" + lanDeviceId + ")");
        
        LanDeviceEntity lanDevice = null;
        try {
        	StringBuilder inquiry = new StringBuilder();
        	// The distinct keeps the fetch joins from producing repeated rows for the one device.
        	inquiry.append("select distinct ld from LanDeviceEntity ld ");
        	if(fetchGatewayClient) {
        		inquiry.append("join fetch ld.gatewayClient as gc ");
        	}
        	if(fetchDeviceDesc) {
        		inquiry.append("join fetch ld.deviceDesc as dd ");
        	}
        	if(fetchUser) {
        		inquiry.append("join fetch ld.user as us ");
        	}
        	inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
        	// The boolean is written into the query text as the literal true or false rather than
        	// bound as a parameter.
        	inquiry.append("and ld.deleted = " + deleted + " ");
        
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId",lanDeviceId);                        
            // Only no result, several results and IllegalStateException become null; other runtime
            // exceptions reach the caller, unlike in the list finders above.
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for id " + lanDeviceId);
        }
        catch (NoResultException nre) {
            log.error("No found lan device for id " + lanDeviceId);
        }
        catch (IllegalStateException ise) {
        	log.error("Exception occured finding lan device for id " + lanDeviceId);
        }
        return lanDevice;
    }
	
	/**
	 * Returns the device only if it is not soft-deleted and userId owns it; otherwise null.
	 */
	public LanDeviceEntity findLanDeviceByIdAndUserId(Integer lanDeviceId, Integer userId) {
		log.debug("start findLanDeviceByIdAndUserId(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
        
        LanDeviceEntity lanDevice = null;
        try {
        	StringBuilder inquiry = new StringBuilder();
        	inquiry.append("select ld from LanDeviceEntity ld ");        	
        	inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
        	inquiry.append("and ld.deleted = false ");
        	inquiry.append("and ld.user.id = :userId ");
        
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId",lanDeviceId);     
            query.setParameter("userId",userId);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for id " + lanDeviceId);
        }
        catch (NoResultException nre) {
            log.error("Not found lan device for id " + lanDeviceId + " and user id " + userId);
        }
        catch (IllegalStateException ise) {
        	log.error("Exception occured finding lan device for id " + lanDeviceId);
        }
        return lanDevice;
    }
	
	/**
	 * Deletes the row for real with em.remove instead of setting the soft-delete flag. Returns
	 * false when the id is unknown or an exception occurs. The removal is flushed at commit, so
	 * database constraint errors can appear there instead of in this catch.
	 */
	public boolean removeLanDevice(int lanDeviceId) {
		log.debug("start removeLanDevice(" + lanDeviceId + ")");
		
		boolean result = true;		
			
		try {
			LanDeviceEntity device = em.find(LanDeviceEntity.class, lanDeviceId);
        	if(device == null) {
        		result = false;
        	}
        	else {
        		em.remove(device);
        	}
		} 
        catch (RuntimeException re) {
        	log.error("Exception removing lan device for id " + lanDeviceId + ": " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
			result = false;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findAllLanDevicesByMac(String mac) {
		log.debug("start findAllLanDevicesByMac(" + mac + ")");
		
		if(mac == null || mac.trim().length() == 0) {
            return Collections.EMPTY_LIST;
        }
        
        List<LanDeviceEntity> lanDevices = null;
        try {
            String inquiry  = "select ld from LanDeviceEntity ld where ld.mac = :mac order by ld.addedDate desc";
            Query query = em.createQuery(inquiry);
            query.setParameter("mac", mac);
            lanDevices = (List<LanDeviceEntity>) query.getResultList();            
        }
        catch (RuntimeException re) {
        	log.error("Exception occured finding all lan devices for mac " + mac + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
        }        
        return lanDevices;        
    }
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findAllLanDevices(Integer firstResult, Integer maxResult) {
		log.debug("start findAllLanDevices(firstResult=" + firstResult + ", maxResult=" + maxResult + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {
			String inquiry = "select ld from LanDeviceEntity ld ";
			Query query = em.createQuery(inquiry);
			if(firstResult != null) {
            	query.setFirstResult(firstResult);
            }
			if(maxResult != null) {
				query.setMaxResults(maxResult);
			}
			lanDevices = (List<LanDeviceEntity>) query.getResultList();            
        }
        catch (RuntimeException re) {
        	log.error("Exception occured finding all lan devices: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
        }        
        return lanDevices;        
    }
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findNotDeletedLanDevices(Integer firstResult, Integer maxResult) {
		log.debug("start findNotDeletedLanDevices(firstResult=" + firstResult + ", maxResult=" + maxResult + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld ");
			inquiry.append("where ld.deleted = false ");
			
			Query query = em.createQuery(inquiry.toString());            
			if(firstResult != null) {
            	query.setFirstResult(firstResult);
            }
			if(maxResult != null) {
				query.setMaxResults(maxResult);
			}
            lanDevices = (List<LanDeviceEntity>) query.getResultList();            
		}
		catch (RuntimeException re) {
        	log.error("Exception occured finding not deleted lan devices: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
        }        
        return lanDevices;        
    }
	
	/**
	 * Matches the MAC whatever the delete flag. When a MAC has been added again after deletion,
	 * several rows match, NonUniqueResultException is caught, and null is returned.
	 * findNotDeletedLanDeviceByMac and findLatestLanDeviceByMac pick one row instead.
	 */
	@Deprecated
	public LanDeviceEntity findLanDeviceByMac(String mac) {
		log.debug("start findLanDeviceByMac(mac=" + mac + ")");
        
        if(mac == null || mac.trim().length() == 0) {
            return null;
        }
        
        LanDeviceEntity lanDevice = null;
        try {
            String inquiry  = "select ld from LanDeviceEntity ld where ld.mac = :mac";
            Query query = em.createQuery(inquiry);
            query.setParameter("mac", mac);          
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for mac " + mac + ".");
        }
        catch (NoResultException nre) {            
        	log.error("No lan device for mac " + mac + ".");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when searching for lan device for mac " + mac + ".");
        }
        return lanDevice;
	}
	
	/**
	 * Checks ownership but not the delete flag, so a soft-deleted device is still returned to its
	 * owner. A null id or user returns null before any query runs.
	 */
	public LanDeviceEntity findLanDevice(Integer lanDeviceId, Integer userId) {
		log.debug("start findLanDevice(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
        
        if(lanDeviceId == null) return null;        
        if(userId == null) return null;
        
        LanDeviceEntity lanDevice = null;
        try {
        	StringBuilder inquiry = new StringBuilder();
        	inquiry.append("select ld from LanDeviceEntity ld ");
        	inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
        	inquiry.append("and ld.user.id = :userId ");
        	
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
            query.setParameter("userId", userId);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for lanDeviceId=" + lanDeviceId + " and userId=" + userId + ".");
        }
        catch (NoResultException nre) {            
        	log.error("No lan device found for for lanDeviceId=" + lanDeviceId + " and userId=" + userId + ".");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when seaerching for lan device for lanDeviceId=" + lanDeviceId + " and userId=" + userId + ".");
        }
        return lanDevice;
	}
	
	/**
	 * Finds the one live device with this MAC and loads its owner in the same query; the left join
	 * keeps a device with no user. A miss is logged only at debug level and returns null.
	 */
	public LanDeviceEntity findNotDeletedLanDeviceByMac(String mac) {
		log.debug("start findNotDeletedLanDeviceByMac(mac=" + mac + ")");
        
        if(mac == null || mac.trim().length() == 0) {
            return null;
        }
        
        LanDeviceEntity lanDevice = null;
        try {            
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("left join fetch ld.user ");
            inquiry.append("where ld.mac = :mac ");
            inquiry.append("and ld.deleted = false ");
            
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("mac", mac);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for mac " + mac + ".");
        }
        catch (NoResultException nre) {            
        	log.debug("No lan device for mac " + mac + ".");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when searching for lan device for mac " + mac + ".");
        }
        return lanDevice;
	}
	
	/**
	 * Returns the device only if it is not soft-deleted. A null id returns null without running a
	 * query.
	 */
	public LanDeviceEntity findNotDeletedLanDeviceById(Integer lanDeviceId) {
		log.debug("start findNotDeletedLanDeviceById(lanDeviceId=" + lanDeviceId + ")");
        
        if(lanDeviceId == null) {
            return null;
        }
        
        LanDeviceEntity lanDevice = null;
        try {            
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            inquiry.append("and ld.deleted = false ");
            
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for lanDeviceId=" + lanDeviceId + ".");
        }
        catch (NoResultException nre) {            
        	log.error("No lan device for lanDeviceId=" + lanDeviceId + ".");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when seatching for lan device for lanDeviceId=" + lanDeviceId + ".");
        }
        return lanDevice;
	}
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByUserIdWithActiveEvents(Integer userId) {
		log.debug("start findLanDevicesByUserIdWithActiveEvents(" + userId + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld, in(ld.events) as event ");			
			inquiry.append("where ld.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
			inquiry.append("and event.deleted = false ");
			inquiry.append("and event.dateStopRequested is not null ");
			inquiry.append("and event.dateStopRequested > :now ");
			inquiry.append("order by ld.name ");
			
			Query query = em.createQuery(inquiry.toString());            
            query.setParameter("userId",userId);
            // Compared against the JVM clock at the moment of the call, not against the database
            // clock.
            query.setParameter("now", new Date());            
			
            lanDevices = (List<LanDeviceEntity>) query.getResultList();
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices.");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return lanDevices;
	}
	
	/**
	 * Counts live devices of every class whose configurationStatus equals the given enum value.
	 * Returns null when the query fails.
	 */
	public Long countConfiguredCameras(LanDevice.LanDeviceConfigurationStatus configurationStatus) {
		log.debug("start countConfiguredCameras(configurationStatus=" + configurationStatus + ")");
		
		Long result = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");			
			inquiry.append("where ld.deleted = false ");
			inquiry.append("and ld.configurationStatus = :status ");
			
			Query query = em.createQuery(inquiry.toString());            
			query.setParameter("status", configurationStatus);
			
            result = (Long) query.getSingleResult();
		}
		catch (RuntimeException re) {
			log.error("Error occured counting configured cameras: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countConfiguredCameras(configurationStatus=" + configurationStatus + "): " + result);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<Object[]> getCameraConfigurationsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getCameraConfigurationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		
		List<Object[]> result = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(landevice_id) from landevice ");			
			// added_date is cut to a whole day so it can equal the date-only date_date column.
			inquiry.append("right outer join reportingdate on date_date = " + (databaseType == DatabaseType.ORACLE ? "trunc(added_date) " : "date(added_date) "));
			inquiry.append("where ");
			if(dateFrom == null) {
				// With no start date, the range begins on the day of the earliest added_date in
				// landevice.
				inquiry.append("date_date >= " + (databaseType == DatabaseType.ORACLE ? "trunc" : "date") + "((select min(added_date) from landevice)) ");
			}
			else {
				inquiry.append("date_date >= :dateFrom ");
			}
			if(dateTo == null) {
				// With no end date, the range ends today according to the database server's clock.
				inquiry.append(" and date_date <= " + (databaseType == DatabaseType.ORACLE ? "trunc(sysdate) " : "date(now()) "));
			}
			else {
				inquiry.append(" and date_date <= :dateTo ");
			}
			inquiry.append("group by date_date ");
			
			Query query = em.createNativeQuery(inquiry.toString());
			if(dateFrom != null) {
				query.setParameter("dateFrom", dateFrom);
			}
			if(dateTo != null) {
				query.setParameter("dateTo", dateTo);
			}
	 
            result = (List<Object[]>) query.getResultList();		
		}
		catch (RuntimeException re) {
			log.error("Error occured counting camera configurations per day: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getCameraConfigurationsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<Object[]> getCumulatedCameraConfigurationsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getCumulatedCameraConfigurationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		
		List<Object[]> result = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select d.date_date, count(*) from reportingdate d, landevice l "); 
			// The upper bound is yesterday on the database server, so today's partial count is
			// never returned.
			inquiry.append(databaseType == DatabaseType.ORACLE ? "where d.date_date >= trunc(l.added_date) and d.date_date <= trunc(sysdate - 1) " : "where d.date_date >= date(l.added_date) and d.date_date <= date(now() - interval 1 day) ");
			if(dateFrom != null && dateTo != null) {
				// The date range is applied only when both bounds are given; with only one of
				// them, neither bound is used.
				inquiry.append(databaseType == DatabaseType.ORACLE ? "and d.date_date >= trunc(:dateFrom) and d.date_date <= trunc(:dateTo) " : "and d.date_date >= date(:dateFrom) and d.date_date <= date(:dateTo) ");
			}
			inquiry.append("group by d.date_date ");
			
			log.debug("created sql: " + inquiry.toString());
			
			Query query = em.createNativeQuery(inquiry.toString());
			if(dateFrom != null && dateTo != null) {
				query.setParameter("dateFrom", dateFrom);
				query.setParameter("dateTo", dateTo);
			}
	 
            result = (List<Object[]>) query.getResultList();		
		}
		catch (RuntimeException re) {
			log.error("Error occured counting cumulated camera configurations per day: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getCumulatedCameraConfigurationsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}
	
	/**
	 * Counts every device the user has ever had, soft-deleted ones included. Returns null on
	 * failure.
	 */
	public Long countAllLanDeviceByUserId(Integer userId) {
		log.debug("start countAllLanDeviceByUserId(userId=" + userId + ")");
		
		Long result = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");			
			inquiry.append("where ld.user.id = :userId ");
			
			Query query = em.createQuery(inquiry.toString());            
			query.setParameter("userId", userId);
			
            result = (Long) query.getSingleResult();
		}
		catch (RuntimeException re) {
			log.error("Error occured counting all lan device for user id=" + userId + ": " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countAllLanDeviceByUserId(userId=" + userId + "): " + result);
		return result;
	}
	
	/**
	 * A null class leaves the class filter out, so every live device of the user is counted.
	 */
	public Long countNotDeletedLanDeviceByUserId(Integer userId) {
		return countNotDeletedLanDeviceByUserId(userId, null);
	}
	
	/**
	 * Counts the user's live devices, optionally limited to one device class; the optional clause
	 * and its parameter binding must stay in step. Returns null on failure.
	 */
	public Long countNotDeletedLanDeviceByUserId(Integer userId, String classDevice) {
		log.debug("start countNotDeletedLanDeviceByUserId(userId=" + userId + ")");
		
		Long result = null;
		try {	
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");			
			inquiry.append("where ld.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
            if(classDevice != null) {
            	inquiry.append("and ld.deviceDesc.classDevice = :classDevice ");
            }
            log.debug("created query: " + inquiry.toString());

			Query query = em.createQuery(inquiry.toString());            
			query.setParameter("userId", userId);
            if(classDevice != null) {
            	query.setParameter("classDevice", classDevice);
            }				
            result = (Long) query.getSingleResult();
		}
		catch (RuntimeException re) {
			log.error("Error occured counting all lan device for user id=" + userId + ": " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countNotDeletedLanDeviceByUserId(userId=" + userId + "): " + result);
		return result;
	}
	
	/**
	 * Counts the user's live devices on one gateway client, or returns null on failure.
	 */
	public Long countNotDeletedLanDeviceByUserIdAndGatewayClientId(Integer userId, Integer gatewayClientId) {
		log.debug("start countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId=" + userId + ", gatewayClientId=" + gatewayClientId + ")");
		
		Long result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");
			inquiry.append("where ld.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
			inquiry.append("and ld.gatewayClient.gatewayClientId = :gatewayClientId ");
			
			log.debug("created query: " + inquiry.toString());
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("gatewayClientId", gatewayClientId);
			
			result = (Long) query.getSingleResult();
		}
		catch (RuntimeException re) {
			log.error("Error occured counting lan device for user id=" + userId + " and GC " + gatewayClientId + ": " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId=" + userId + ", gatewayClientId=" + gatewayClientId + "): " + result);
		return result;
	}
	
	/**
	 * Counts live devices across all users, or returns null on failure.
	 */
	public Long countNotDeletedLanDevices() {
		log.debug("start countNotDeletedLanDevices()");
		
		Long result = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");			
			inquiry.append("where ld.deleted = false ");

			Query query = em.createQuery(inquiry.toString());
			
            result = (Long) query.getSingleResult();
		}
		catch (RuntimeException re) {
			log.error("Error occured counting not deleted devices: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countNotDeletedLanDevices(): " + result);
		return result;
	}
	
	/**
	 * Runs the native query from getFindMaxDeviceIndexInquiry and returns its number as a double.
	 * It returns 0.0 when the user has no default-named device, and null on any runtime failure.
	 * For example, the names "Camera #3" and "Camera #12" give 12.0.
	 */
	public Double findMaxCameraIndex(Integer userId, String classDevice) {
		log.debug("start findMaxCameraIndex(userId=" + userId + ")");
		
		try {
			String inquiry = getFindMaxDeviceIndexInquiry(userId, classDevice);
			log.trace("created sql: " + inquiry.toString());
			
			Query query = em.createNativeQuery(inquiry);
			Number result = (Number) query.getSingleResult(); // DOUBLE on MySQL, NUMBER on Oracle
			return result == null ? null : result.doubleValue();
		}
		catch (RuntimeException re) {
			log.error("Error occure during finding max camera index for userId=" + userId + " and classDevice=" + classDevice + ": " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}			
		return null;
	}
	
	// Highest number N used in default device names of the form "Camera #N" / "NAS #N"
	private String getFindMaxDeviceIndexInquiry(Integer userId, String deviceClass) {
		// "Camera #" is 8 characters and "NAS #" is 5, so the 1-based substring starts at 9 and 6,
		// where the number begins. 0+ turns the text into a number; MySQL does this loosely, while
		// Oracle raises an error for a non-numeric suffix, which findMaxCameraIndex turns into
		// null. Any class other than camera, in any case, uses the NAS pattern. deviceClass must
		// be non-null. userId is appended as a literal, so null gives "user_id = null", which
		// matches no rows and yields 0.
		StringBuilder inquiry = new StringBuilder();
		if(databaseType == DatabaseType.MYSQL) {
			if(deviceClass.equalsIgnoreCase("camera")) {
				inquiry.append("select ifnull(max(0+substring(name,9)),0) from landevice where deleted = false and name like 'Camera #%' ");
			}
			else {
				inquiry.append("select ifnull(max(0+substring(name,6)),0) from landevice where deleted = false and name like 'NAS #%' ");
			}
		}
		else {
			if(deviceClass.equalsIgnoreCase("camera")) {
				// Oracle stores the flag as a number, so the query tests deleted = 0 instead of
				// false.
				inquiry.append("select nvl(max(0+substr(name,9)),0) from landevice where deleted = 0 and name like 'Camera #%' ");
			}
			else {
				inquiry.append("select nvl(max(0+substr(name,6)),0) from landevice where deleted = 0 and name like 'NAS #%' ");
			}
		}
		inquiry.append("and user_id = " + userId);		
		return inquiry.toString();
	}
	
	/**
	 * Finds the live device whose parameter named alarm_user holds this value. No match or several
	 * matches are logged as warnings and return null.
	 */
	public LanDeviceEntity findLanDeviceByAlarmUser(String alamrUser) {
		log.debug("start findLanDeviceByAlarmUser(alamrUser=" + alamrUser + ")");
				
		LanDeviceEntity lanDevice = null;
        try {
        	StringBuilder inquiry = new StringBuilder();
        	inquiry.append("select ld from LanDeviceEntity ld, in(ld.lanDeviceParams) ldp ");        	
        	inquiry.append("where ldp.name = 'alarm_user' ");
        	inquiry.append("and ldp.value = :alarmUser ");
        	inquiry.append("and ld.deleted = false ");        	
        
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("alarmUser", alamrUser);
                        
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.warn("Found more than one lan device for alarmUser=" + alamrUser + ".");
        }
        catch (NoResultException nre) {
        	log.warn("Not found lan device for alarmUser=" + alamrUser + ".");
        }
        catch (IllegalStateException ise) {
        	log.error("Exception occured finding lan device for alarmUser=" + alamrUser + ": " + ise.getMessage());
        	if(log.isDebugEnabled()) {
				ise.printStackTrace();
			}
        }
        return lanDevice;
	}
	
	/**
	 * Returns the row with this MAC whose addedDate equals the newest addedDate for that MAC.
	 * Deleted rows count in both the subquery and the outer query. Two rows with the same newest
	 * date cause NonUniqueResultException, and the method returns null.
	 */
	public LanDeviceEntity findLatestLanDeviceByMac(String macAddress) {
		log.debug("start findLatestLanDeviceByMac(macAddress=" + macAddress + ")");
        
        if(macAddress == null || macAddress.trim().length() == 0) {
            return null;
        }
        
        LanDeviceEntity lanDevice = null;
        try {            
            StringBuilder inquiry = new StringBuilder(100);
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.mac = :macAddress ");
            inquiry.append("and ld.addedDate = ");
            inquiry.append("(select max(l.addedDate) from LanDeviceEntity l where l.mac = :macAddress)");
            
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("macAddress", macAddress);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.warn("Found more than one latest lan device for mac address '" + macAddress + "'.");
        }
        catch (NoResultException nre) {            
        	log.debug("No lan device found for mac address '" + macAddress + "'.");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when searching for lan device for mac address '" + macAddress + "'.");
        }
        log.debug("exit findLatestLanDeviceByMac(macAddress=" + macAddress + "): " + lanDevice + ".");
        return lanDevice;
	}
	
	/**
	 * Finds the live device that owns the event with this id; a null id returns null without
	 * running a query.
	 */
	public LanDeviceEntity findLanDeviceByEventId(Integer eventId) {
		log.debug("start findLanDeviceByEventId(eventId=" + eventId + ")");
        
        if(eventId == null) {
            return null;
        }
        
        LanDeviceEntity lanDevice = null;
        try {            
            StringBuilder inquiry = new StringBuilder(100);
            inquiry.append("select ld from LanDeviceEntity ld, in(ld.events) e ");
            inquiry.append("where ld.deleted = false ");
            inquiry.append("and e.event_id = :eventId ");
            
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("eventId", eventId);            
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.warn("Found more than one lan device for event id' " + eventId + "'.");
        }
        catch (NoResultException nre) {            
        	log.debug("No lan device found for event id' " + eventId + "'.");
        }
        catch (IllegalStateException ise) {
        	log.error("Unexpected exception occured when searching for lan device for event id '" + eventId + "'.");
        }
        log.debug("exit findLanDeviceByEventId(eventId=" + eventId + "): " + lanDevice + ".");
        return lanDevice;
	}
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByValidTo(Date validTo) {
		log.debug("start findLanDevicesByValidityTo(validTo=" + validTo + ")");		
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld ");			
			inquiry.append("where ld.validTo = :validTo ");
			inquiry.append("and ld.deleted = false ");			
			
			Query query = em.createQuery(inquiry.toString());  
            query.setParameter("validTo", validTo,TemporalType.DATE);
            lanDevices = (List<LanDeviceEntity>) query.getResultList();
            log.debug("exit findLanDevicesByValidityTo(validTo=" + validTo + "): " + lanDevices.size());
		}
		catch (RuntimeException re) {
			log.warn("Exception occured finding lan devices by validTo=" + validTo + "."); 
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return lanDevices;		
	}

	/**
	 * em.find returns null for an unknown id instead of throwing. A pessimistic lock mode needs an
	 * active transaction and is held until that transaction ends. TransactionRequiredException is
	 * not one of the caught types, so it reaches the caller.
	 */
	public LanDeviceEntity findLanDeviceByIdAndLock(Integer lanDeviceId, LockModeType lockModeType) {
		log.debug("start findLanDeviceByIdAndLock(lanDeviceId=" + lanDeviceId + ", lockModeType=" + lockModeType + ")");
        
        LanDeviceEntity lanDevice = null;
        try {
            lanDevice = (LanDeviceEntity) em.find(LanDeviceEntity.class, lanDeviceId, lockModeType);
        }
        catch (NonUniqueResultException nure) {
        	log.warn("Found more than one lan device for id " + lanDeviceId);
        }
        catch (NoResultException nre) {
        	log.debug("No found lan device for id " + lanDeviceId);
        }
        catch (IllegalStateException ise) {
        	log.warn("Exception occured finding lan device for id " + lanDeviceId);
        }
        return lanDevice;		
	}
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevices(Integer userId, boolean fetchDeleted) {
		log.debug("start findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + ")");
		List<LanDeviceEntity> devices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld ");			
			inquiry.append("where ld.user.id = :userId ");
			if(!fetchDeleted) {
				inquiry.append("and ld.deleted = false ");
			}
			inquiry.append("order by ld.name ");
			
			Query query = em.createQuery(inquiry.toString());            
			query.setParameter("userId", userId);
			
            devices = (List<LanDeviceEntity>) query.getResultList();
		}
		catch (RuntimeException re) {			
			log.warn("Error occured findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage() + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("end findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + "). Result size: " + devices.size() + ".");
        return devices;
	}
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesByGatewacClientId(Integer gatewayClientId, boolean fetchDeleted) {
		log.debug("start findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + ")");
		List<LanDeviceEntity> devices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld ");			
			inquiry.append("where ld.gatewayClient.gatewayClientId = :gatewayClientId ");
			if(!fetchDeleted) {
				inquiry.append("and ld.deleted = false ");
			}
			
			Query query = em.createQuery(inquiry.toString());            
			query.setParameter("gatewayClientId", gatewayClientId);
			
            devices = (List<LanDeviceEntity>) query.getResultList();
		}
		catch (RuntimeException re) {			
			log.warn("Failed to findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage() + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("end findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + "). Result size: " + devices.size() + ".");
        return devices;		
	}
	
	/**
	 * Returns the live device only if it has a share entry for userId. Unlike
	 * findLanDevicesSharedWithUser, it does not exclude the owner, so an owner with a share entry
	 * on the device also matches.
	 */
	public LanDeviceEntity findLanDeviceByIdSharedWithUser(Integer lanDeviceId, Integer userId) {
		log.debug("start findLanDeviceByIdSharedWithUser(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
        
        LanDeviceEntity lanDevice = null;
        try {
        	StringBuilder inquiry = new StringBuilder();
        	inquiry.append("select ld from LanDeviceEntity ld, in(ld.shares) share ");        	
        	inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
        	inquiry.append("and ld.deleted = false ");
        	inquiry.append("and share.user.id = :userId ");
        
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId",lanDeviceId);     
            query.setParameter("userId",userId);
            lanDevice = (LanDeviceEntity) query.getSingleResult();
        }
        catch (NonUniqueResultException nure) {            
        	log.error("Found more than one lan device for id " + lanDeviceId);
        }
        catch (NoResultException nre) {
            log.error("Not found lan device for id " + lanDeviceId + " and user id " + userId);
        }
        catch (IllegalStateException ise) {
        	log.error("Exception occured finding lan device for id " + lanDeviceId);
        }
        return lanDevice;
    }
	
	@SuppressWarnings("unchecked")
	public List<LanDeviceEntity> findLanDevicesSharedWithUserWithActiveEvents(Integer userId, String deviceClass) {
		log.debug("start findLanDevicesSharedWithUser(userId=" + userId + ", deviceClass=" + deviceClass + ")");
		
		List<LanDeviceEntity> lanDevices = null;
		try {			
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select ld from LanDeviceEntity ld, in(ld.shares) share, in(ld.events) as event ");			
			inquiry.append("where ld.user.id <> :userId ");
			inquiry.append("and share.user.id = :userId ");
			inquiry.append("and ld.deleted = false ");
			inquiry.append("and event.deleted = false ");
			inquiry.append("and event.dateStopRequested is not null ");
			inquiry.append("and event.dateStopRequested > :now ");			 
			if(deviceClass != null) {
				inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
			}
			inquiry.append("order by ld.name ");
			
			Query query = em.createQuery(inquiry.toString());            
            query.setParameter("userId", userId);
            query.setParameter("now", new Date());
            if(deviceClass != null) {
                query.setParameter("deviceClass", deviceClass);
            }
			
            lanDevices = (List<LanDeviceEntity>) query.getResultList();
            
            log.debug("exit findLanDevicesByUserId(userId=" + userId + "): " + lanDevices.size());
		}
		catch (RuntimeException re) {			
			log.error("Exception occured finding lan devices.");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
        return lanDevices;
	}
}

/*
 * Runs read-only lookups of DeviceDescEntity: by id, by driver class, or by device class, make and
 * model together. Each query is a JPQL string with named parameters. Every finder returns the
 * single match or null. No match, several matches and any other runtime failure are all logged and
 * turned into null, so the return value alone cannot tell these cases apart. Stack traces are
 * printed only when debug logging is enabled.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DeviceDescEntity;

@Repository
public class DeviceDescDAO {

	private static Logger log = Logger.getLogger(DeviceDescDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * NonUniqueResultException is not caught on its own here, so two rows with the same id would
	 * reach the generic RuntimeException branch and be logged as an error.
	 */
	public DeviceDescEntity findDeviceDescById(Integer deviceDescId) {
		log.debug("start findDeviceDescById(deviceDescId=" + deviceDescId + ")");
		DeviceDescEntity deviceDesc = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select dd from DeviceDescEntity dd ");
			inquiry.append("where dd.deviceDescId = :deviceDescId ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("deviceDescId", deviceDescId);
			// getSingleResult throws NoResultException on zero rows and NonUniqueResultException
			// on more than one, which is how the catch branches below are chosen.
			deviceDesc = (DeviceDescEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found device desc for deviceDescId=" + deviceDescId + ".");
		} catch (RuntimeException re) {
			log.error("Error finding device desc for deviceDescId=" + deviceDescId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return deviceDesc;
	}

	/**
	 * A driver class shared by two descriptions is logged as an error and gives null, the same as
	 * a failed query.
	 */
	public DeviceDescEntity findDeviceDescByDriverclass(String driverclass) {
		log.debug("start findDeviceDescByDriverclass(driverclass=" + driverclass + ")");
		DeviceDescEntity deviceDesc = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select dd from DeviceDescEntity dd ");
			inquiry.append("where dd.driverclass = :driverclass ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("driverclass", driverclass);
			deviceDesc = (DeviceDescEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one device desc for driverclass=" + driverclass + ".");
		} catch (NoResultException nre) {
			log.debug("Not found device desc for driverclass=" + driverclass + ".");
		} catch (RuntimeException re) {
			log.error("Error finding device desc for driverclass=" + driverclass + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return deviceDesc;
	}

	/**
	 * All three values must match exactly. A null argument is compared with =, which in SQL
	 * matches no row, so it yields null rather than rows whose column is null.
	 */
	public DeviceDescEntity findDeviceDesc(String classDevice, String make, String model) {
		log.debug("start findDeviceDesc(classDevice=" + classDevice + ", make=" + make + ", model=" + model + ")");
		DeviceDescEntity deviceDesc = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select dd from DeviceDescEntity dd ");
			inquiry.append("where dd.classDevice = :classDevice ");
			inquiry.append("and dd.make = :make ");
			inquiry.append("and dd.model = :model ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("classDevice", classDevice);
			query.setParameter("make", make);
			query.setParameter("model", model);
			deviceDesc = (DeviceDescEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one device desc for classDevice=" + classDevice + ", make=" + make + ", model=" + model + ".");
		} catch (NoResultException nre) {
			log.debug("Not found device desc for classDevice=" + classDevice + ", make=" + make + ", model=" + model + ".");
		} catch (RuntimeException re) {
			log.error("Error finding device desc for classDevice=" + classDevice + ", make=" + make + ", model=" + model + ": "
					+ re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return deviceDesc;
	}
}

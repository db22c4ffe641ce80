/*
 * Creates, merges and looks up ShareEntity rows through the injected EntityManager. Creation logs
 * and rethrows failures, while update and every finder log them and return null. Shares are found
 * by id, by email (a list), or by a lanDeviceId and userId pair (one row). The class holds no
 * state beyond the EntityManager.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ShareEntity;

@Repository
public class ShareDAO {

	private static Logger log = Logger.getLogger(ShareDAO.class);
	@PersistenceContext
	private EntityManager em;

	public ShareDAO() {
		super();
	}

	public ShareEntity createShare(ShareEntity share) {
		log.debug(new StringBuilder("start createShare(")
				.append("share=").append(share)
				.append(")").toString());
		try {
			// The passed instance becomes managed; a persistence error is logged and rethrown to
			// the caller.
			em.persist(share);
		} catch (RuntimeException re) {
			log.error(new StringBuilder("Exception creating share: ").append(re.getMessage()).toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
			throw re;
		}
		return share;
	}
	
	public ShareEntity update(ShareEntity share) {
		log.debug(new StringBuilder("start update(")
				.append("share=").append(share)
				.append(")").toString());
		ShareEntity mergedShare = null;
		try {
			// merge returns a managed copy, and the argument stays unmanaged, so callers must use
			// the returned object.
			mergedShare = em.merge(share);
		} catch (Exception re) {
			// Catches every Exception and returns null, so a failed update shows up only as a null
			// result.
			log.error(new StringBuilder("Exception saving share: ").append(re.getMessage()).toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
		}
		return mergedShare;
	}
	
	public ShareEntity findShareByShareId(Integer shareId) {
		log.debug(new StringBuilder("start findShareByShareId(")
				.append("shareId=").append(shareId)
				.append(")").toString());
		ShareEntity share = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.shareId = :shareId ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("shareId", shareId);
			// No match gives a debug message and null; any other runtime error gives an error log
			// and null.
			share = (ShareEntity)query.getSingleResult();
			
		} catch (NoResultException nre) {
			log.debug(new StringBuilder("Not found share for ")
					.append("shareId=").append(shareId)
					.append(".").toString());
		} catch(RuntimeException re) {
			log.error(new StringBuilder("Error finding share for ")
					.append("shareId=").append(shareId)
					.append(": ").append(re.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
		}
		// This exit message starts with "start" like the entry message, so both can look alike in
		// the log.
		log.debug(new StringBuilder("start findShareByShareId(")
				.append("shareId=").append(shareId)
				.append("): ").append(share)
				.toString());
		return share;
	}
	
	public List<ShareEntity> findSharesByEmail(String email) {
		log.debug(new StringBuilder("start findSharesByEmail(")
				.append("email=").append(email)
				.append(")").toString());
		List<ShareEntity> shares =  null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.email = :email ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("email", email);
			// getResultList gives an empty list, never null, when no share has this email.
			shares = (List<ShareEntity>)query.getResultList();
			log.debug(new StringBuilder("exit findSharesByEmail(")
					.append("email=").append(email)
					.append("): ").append(shares.size())
					.toString());
			// A successful query returns here; the final return is reached only after an
			// exception, with shares still null.
			return shares;
		} catch (RuntimeException re) {
			log.error(new StringBuilder("Exception occured finding shares from email=")
					.append(email).append(".").toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
		}
		return shares;
	}
	
	public ShareEntity findSharesByLanDeviceIdAndUserId(Integer lanDeviceId, Integer userId) {
		log.debug(new StringBuilder("start findSharesByLanDeviceIdAndUserId(")
				.append("lanDeviceId=").append(lanDeviceId)
				.append(", userId=").append(userId)
				.append(")").toString());

		ShareEntity share =  null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.user.id = :userId ");
			inquiry.append("and se.lanDevice.lanDeviceId = :lanDeviceId ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("lanDeviceId", lanDeviceId);
			// Expects at most one share per device and user pair; none or several raise exceptions
			// caught below.
			share = (ShareEntity)query.getSingleResult();
			log.debug(new StringBuilder("exit findSharesByLanDeviceIdAndUserId(")
					.append("lanDeviceId=").append(lanDeviceId)
					.append(", userId=").append(userId)
					.append("): ").append(share)
					.toString());
			return share;
		} catch (RuntimeException re) {
			// NoResultException is a RuntimeException too, so a missing share is logged at error
			// level here and null is returned.
			log.error(new StringBuilder("Exception occured finding shares for ")
					.append("lanDeviceId=").append(lanDeviceId)
					.append("and userId=").append(userId)
					.append(".").toString());
			if( log.isDebugEnabled() ) {
				re.printStackTrace();
			}
		}
		return share;
	}

}

/*
 * Finds one ProductfeatureEntity for a feature code, reached in one of three ways: directly by
 * product id, through a user's product, or through a LAN device's product. Each method builds a
 * JPQL query with two named parameters and calls getSingleResult. It returns null when nothing
 * matches, with a debug message, and also on any other runtime failure, with a warning and a stack
 * trace at debug level. The class holds no state beyond the injected EntityManager and writes
 * nothing.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ProductfeatureEntity;

@Repository
public class ProductFeatureDAO {

	/**
	 * Messages from this class are logged under the ProductDAO logger category, so log settings
	 * for ProductDAO also control them.
	 */
	private static Logger log = Logger.getLogger(ProductDAO.class);
	@PersistenceContext
	private EntityManager em;

	public ProductFeatureDAO() {
		super();
	}

	public ProductfeatureEntity findProductfeature(Integer productId, String featureCode) {
		log.debug(new StringBuilder("start findProductfeature(")
				.append("productId=").append(productId)
				.append(", featureCode=").append(featureCode)
				.append(")").toString());
		// Null until exactly one row is found; both catch branches leave it null.
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pf from ProductfeatureEntity pf ");
			// Walks the product and feature associations, so the match is on the feature's code
			// string, not on a feature id.
			inquiry.append("where pf.product.productId = :productId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("productId", productId);
			query.setParameter("featureCode", featureCode);
			// Two rows for the same product and feature code raise NonUniqueResultException, which
			// falls into the RuntimeException branch and yields null.
			productfeatre = (ProductfeatureEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No productfeature found for ")
					.append("productId=").append(productId)
					.append(" and featureCode=").append(featureCode)
					.append(".")
					.toString());
		} catch(RuntimeException e) {
			// Errors are swallowed here, so a caller gets null both for a missing row and for a
			// failed query.
			log.warn(new StringBuilder("Error occured during finding productfeature for ")
					.append("productId=").append(productId)
					.append(" and featureCode=").append(featureCode)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findProductfeature(")
				.append("productId=").append(productId)
				.append(", featureCode=").append(featureCode)
				.append("): ").append(productfeatre)
				.append(".")
				.toString());
		return productfeatre;
	}
	
	public ProductfeatureEntity findUserProductfeature(Integer userId, String featureCode) {
		log.debug(new StringBuilder("start findUserProductfeature(")
				.append("userId=").append(userId)
				.append(", featureCode=").append(featureCode)
				.append(")").toString());
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			// IN(...) joins each user to the features of that user's product; with userId 5 and
			// code X, the result is the entry of user 5's product whose feature code is X.
			inquiry.append("select pf from UserEntity u, in(u.product.productfeatures) pf ");
			inquiry.append("where u.id = :userId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("featureCode", featureCode);
			// A user with no product, or whose product lacks the feature, causes NoResultException
			// and so a null return.
			productfeatre = (ProductfeatureEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No productfeature found for ")
					.append("userId=").append(userId)
					.append(" and featureCode=").append(featureCode)
					.append(".")
					.toString());
		} catch(RuntimeException e) {
			log.warn(new StringBuilder("Error occured during finding productfeature for ")
					.append("userId=").append(userId)
					.append(" and featureCode=").append(featureCode)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findProductfeature(")
				.append("userId=").append(userId)
				.append(", featureCode=").append(featureCode)
				.append("): ").append(productfeatre)
				.append(".")
				.toString());
		return productfeatre;
	}
	
	public ProductfeatureEntity findDeviceProductfeature(Integer lanDeviceId, String featureCode) {
		log.debug(new StringBuilder("start findDeviceProductfeature(")
				.append("lanDeviceId=").append(lanDeviceId)
				.append(", featureCode=").append(featureCode)
				.append(")").toString());
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			// Same join as the user lookup, but starting from LanDeviceEntity and keyed on
			// lanDeviceId.
			inquiry.append("select pf from LanDeviceEntity lde, in(lde.product.productfeatures) pf ");
			inquiry.append("where lde.lanDeviceId = :lanDeviceId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			query.setParameter("featureCode", featureCode);
			// A device whose product lacks the feature gives null, as do duplicate matches and any
			// query error.
			productfeatre = (ProductfeatureEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No productfeature found for ")
					.append("lanDeviceId=").append(lanDeviceId)
					.append(" and featureCode=").append(featureCode)
					.append(".")
					.toString());
		} catch(RuntimeException e) {
			log.warn(new StringBuilder("Error occured during finding productfeature for ")
					.append("lanDeviceId=").append(lanDeviceId)
					.append(" and featureCode=").append(featureCode)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findDeviceProductfeature(")
				.append("lanDeviceId=").append(lanDeviceId)
				.append(", featureCode=").append(featureCode)
				.append("): ").append(productfeatre)
				.append(".")
				.toString());
		return productfeatre;
	}

}

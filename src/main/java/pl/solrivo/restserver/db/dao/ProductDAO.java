/*
 * Looks up ProductEntity rows by id, name or code with JPQL on the injected EntityManager, and
 * returns null rather than throwing when no row matches or the query fails. Every lookup follows
 * the same steps: build a query with one named parameter, call getSingleResult, turn
 * NoResultException into a debug message and any other RuntimeException into a warning, then log
 * the outcome. Only the id lookup has a variant that opens and commits its own Spring transaction
 * around the plain lookup.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.ProductEntity;

@Repository
public class ProductDAO {

	private static Logger log = Logger.getLogger(ProductDAO.class);
	/**
	 * Container-managed EntityManager; the finders use it as injected, so they run in whatever
	 * persistence context and transaction the caller already has.
	 */
	@PersistenceContext
	private EntityManager em;
	/**
	 * Used only by findProductByIdWithTransaction to begin and commit a transaction in code.
	 */
	@Autowired
	private JpaTransactionManager txManager;

	public ProductDAO() {
		super();
	}
	
	/**
	 * 
	 * @param productId
	 * @return if not found then null
	 */
	public ProductEntity findProductById(Integer productId) {
		log.debug(new StringBuilder("start findProductById(")
				.append("productId=").append(productId)
				.append(")").toString());
		// Stays null unless getSingleResult succeeds, so both catch paths below end in a null
		// return.
		ProductEntity product = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select p from ProductEntity p ");
			inquiry.append("where p.productId = :productId ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("productId", productId);
			// getSingleResult throws NoResultException for zero rows and NonUniqueResultException
			// for more than one; the cast relies on the query selecting ProductEntity.
			product = (ProductEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No product found for ")
					.append("productId=").append(productId).append(".")
					.toString());
		} catch(RuntimeException e) {
			// Any other runtime failure, for example two rows sharing productId 7, is logged as a
			// warning and swallowed, so a caller cannot tell it apart from a missing product.
			log.warn(new StringBuilder("Error occured during finding product for ")
					.append("productId=").append(productId)
					.append(": ").append(e.getMessage())
					.toString());
			// The stack trace goes to standard error, not to the log, and only when debug logging
			// is on.
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findProductById(")
				.append("productId=").append(productId)
				.append("): ").append(product)
				.append(".")
				.toString());
		return product;
	}
	
	public ProductEntity findProductByIdWithTransaction(Integer productId) {
		log.debug(new StringBuilder("start findProductById(")
				.append("productId=").append(productId)
				.append(")").toString());

		// create transaction attributes
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		    
		def.setName("findProductById transaction");
		// REQUIRED joins a transaction already bound to the thread or starts a new one; when it
		// joins, the commit below does not end the outer transaction.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
 
		// get the transaction
		TransactionStatus status = txManager.getTransaction(def);
       
		// findProductById catches runtime exceptions from the query, so a failed lookup still
		// reaches the commit and returns null.
		ProductEntity result = findProductById(productId);
       		txManager.commit(status);

		return result;
		
	}
	
	/**
	 * Same steps as findProductById but matches p.name; a name shared by two products gives null,
	 * not either product.
	 */
	public ProductEntity findProductByName(String productName) {
		log.debug(new StringBuilder("start findProductByName(")
				.append("productName=").append(productName)
				.append(")").toString());
		ProductEntity product = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select p from ProductEntity p ");
			inquiry.append("where p.name = :productName ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("productName", productName);
			product = (ProductEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No product found for ")
					.append("productName=").append(productName).append(".")
					.toString());
		} catch(RuntimeException e) {
			log.warn(new StringBuilder("Error occured during finding product for ")
					.append("productName=").append(productName)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		// Logs the found product's id rather than the whole entity, or "null" when nothing
		// matched.
		log.debug(new StringBuilder("exit findProductById(")
				.append("productName=").append(productName)
				.append("): ").append(product==null?"null":product.getProductId())
				.append(".")
				.toString());
		return product;
	}
	
	/**
	 * Matches p.code and, like the other finders, returns null both when nothing matches and on
	 * error.
	 */
	public ProductEntity findProductByCode(String productCode) {
		log.debug(new StringBuilder("start findProductByCode(")
				.append("productCode=").append(productCode)
				.append(")").toString());
		ProductEntity product = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select p from ProductEntity p ");
			inquiry.append("where p.code = :productCode ");
			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("productCode", productCode);
			product = (ProductEntity)query.getSingleResult();
			
		} catch (NoResultException e) {
			log.debug(new StringBuilder("No product found for ")
					.append("productCode=").append(productCode).append(".")
					.toString());
		} catch(RuntimeException e) {
			log.warn(new StringBuilder("Error occured during finding product for ")
					.append("productCode=").append(productCode)
					.append(": ").append(e.getMessage())
					.toString());
			if( log.isDebugEnabled() ) {
				e.printStackTrace();
			}
		}
		log.debug(new StringBuilder("exit findProductByCode(")
				.append("productCode=").append(productCode)
				.append("): ").append(product==null?"null":product.getProductId())
				.append(".")
				.toString());
		return product;
	}

}

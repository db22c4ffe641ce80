/*
 * Resolves product-feature values for products, users and LAN devices, records product assignments
 * in user and device log tables, and reads or changes the product assigned to a user account.
 * Every feature lookup passes the enum constant's name to ProductFeatureDAO, so the stored feature
 * code is that name. getDeviceProductType and getProduct translate between a product code and a
 * plan type (BASIC, TRIAL, PREMIUM) by comparing against per-user feature values that hold plan
 * product codes. updateAccount requires the admin role, reassigns the product and, only when the
 * update succeeds, appends a user product log row in the same transaction. Lookups run in
 * read-only transactions, while logging and updating run in writable ones.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceProductlogDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.ProductFeatureDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.dao.UserproductlogDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceProductlogEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.db.main.UserproductlogEntity;
import pl.solrivo.restserver.rest.response.GetAccountResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {

	private static Logger log = Logger
			.getLogger(ProductManagementServiceImpl.class);

	private AuthenticationUtils authUtils;
	private ProductDAO productDAO;
	private ProductFeatureDAO productFeatureDAO;
	private UserproductlogDAO userproductlogDAO;
	private UserDAO userDAO;
	private ParameterService parameterService;
	private SystemSupport systemSupport;
	private LanDeviceDAO lanDeviceDAO;
	private LanDeviceProductlogDAO lanDeviceProductlogDAO;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	@Autowired
	@Required
	public void setProductFeatureDAO(ProductFeatureDAO productFeatureDAO) {
		this.productFeatureDAO = productFeatureDAO;
	}

	@Autowired
	@Required
	public void setUserproductlogDAO(UserproductlogDAO userproductlogDAO) {
		this.userproductlogDAO = userproductlogDAO;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceProductlogDAO(LanDeviceProductlogDAO lanDeviceProductlogDAO) {
		this.lanDeviceProductlogDAO = lanDeviceProductlogDAO;
	}

	@Transactional(readOnly = true)
	public ProductEntity getDefaultProduct() {
		log.trace("start getDefaultProduct()");
		// The id is read from the parameter service on every call and is not cached here, so a
		// changed parameter takes effect on the next call.
		Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
		return productDAO.findProductById(defaultProductId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public String getFeatureValue(Integer productId, DeviceFeatureCode featureCode) {
		// A missing product id or feature code returns null before any query, so callers see the
		// same result as for a feature that is not set.
		if (productId == null) {
			return null;
		}
		if (featureCode == null) {
			return null;
		}
		// Rows are matched by the enum constant's name, so renaming a DeviceFeatureCode constant
		// changes which stored row is found.
		ProductfeatureEntity productfeature = productFeatureDAO.findProductfeature(productId, featureCode.name());
		return productfeature == null ? null : productfeature.getFeatureValue();
	}

	@Override
	@Transactional(readOnly = true)
	public String getFeatureValue(Integer productId, UserFeatureCode featureCode) {
		if (productId == null) {
			return null;
		}
		if (featureCode == null) {
			return null;
		}
		ProductfeatureEntity productfeature = productFeatureDAO.findProductfeature(productId, featureCode.name());
		return productfeature == null ? null : productfeature.getFeatureValue();
	}

	@Override
	@Transactional(readOnly = true)
	public String getUserFeatureValue(UserFeatureCode featureCode) throws InvalidSessionException {
		log.trace("start getFeatureValue(featureCode=" + featureCode + ")");
		// ensureLoggedIn runs before getCurrentUserId, so the id is taken only from an
		// authenticated session; otherwise InvalidSessionException propagates to the caller.
		authUtils.ensureLoggedIn();

		return this.getUserFeatureValue(authUtils.getCurrentUserId(), featureCode);
	}

	@Override
	@Transactional(readOnly = true)
	public String getUserFeatureValue(Integer userId, UserFeatureCode featureCode) {
		log.trace("start getFeatureValue(userId=" + userId + ", featureCode=" + featureCode + ")");
		// The user's product is resolved inside findUserProductfeature; a missing feature row
		// gives null rather than an exception.
		ProductfeatureEntity productfeature = productFeatureDAO.findUserProductfeature(userId, featureCode.name());
		return productfeature == null ? null : productfeature.getFeatureValue();
	}

	@Override
	@Transactional(readOnly = true)
	public String getDeviceFeatureValue(Integer lanDeviceId, DeviceFeatureCode featureCode) {
		log.trace("start getFeatureValue(userId=" + lanDeviceId + ", featureCode=" + featureCode + ")");
		// The feature is resolved through the device's product; QuotasManagingServiceImpl treats a
		// null result here as an unlimited quota.
		ProductfeatureEntity productfeature = productFeatureDAO.findDeviceProductfeature(lanDeviceId, featureCode.name());
		return productfeature == null ? null : productfeature.getFeatureValue();
	}
	
	@Override
	@Transactional
	public void logUserproduct(Integer userId, Integer productId) {
		log.trace("start logUserproduct(userId=" + userId + ", productId=" + productId + ")");
		// Both ids are resolved first; if either lookup returns null, the entity overload below
		// throws IllegalArgumentException.
		logUserproduct(userDAO.findUserById(userId), productDAO.findProductById(productId));
	}

	@Transactional
	public void logUserproduct(UserEntity user, ProductEntity product) {
		log.trace("start logUserproduct(user=" + user + ", product=" + product + ")");
		if (user == null) {
			throw new IllegalArgumentException("User can not be null!");
		}
		if (product == null) {
			throw new IllegalArgumentException("Product can not be null!");
		}

		// Each call appends a new log row stamped with the SystemSupport current date; earlier
		// rows are not touched, so the table accumulates every assignment.
		UserproductlogEntity userproductlog = new UserproductlogEntity();
		userproductlog.setProduct(product);
		userproductlog.setUser(user);
		userproductlog.setDateAdded(systemSupport.getCurrentDate());

		// A null result from save is only logged as a warning and does not throw, so the
		// surrounding transaction, including updateAccount's product change, still commits.
		if (userproductlogDAO.save(userproductlog) == null) {
			log.warn("Userproduct log for user=" + user + " and product="
					+ product + " has not been saved!");

		}
	}


	@Override
	@Transactional
	public void logDeviceproduct(Integer lanDeviceId, Integer productId) {
		log.trace("start logLanDeviceproduct(lanDeviceId=" + lanDeviceId + ", productId=" + productId + ")");
		// If either lookup returns null, the entity overload below throws
		// IllegalArgumentException.
		logDeviceproduct(lanDeviceDAO.findLanDeviceById(lanDeviceId), productDAO.findProductById(productId));
	}

	@Transactional
	public void logDeviceproduct(LanDeviceEntity device, ProductEntity product) {
		log.trace("start logLanDeviceproduct(device=" + device + ", product=" + product + ")");
		if (device == null) {
			throw new IllegalArgumentException("Device can not be null!");
		}
		if (product == null) {
			throw new IllegalArgumentException("Product can not be null!");
		}

		LanDeviceProductlogEntity productlog = new LanDeviceProductlogEntity();
		productlog.setLandevice(device);
		productlog.setProduct(product);
		productlog.setDateAdded(systemSupport.getCurrentDate());

		// Device log rows are written with persist rather than save; a null return is likewise
		// only warned about.
		if (lanDeviceProductlogDAO.persist(productlog) == null) {
			log.warn("LanDeviceProductlog log for device with lanDeviceId=" + device.getLanDeviceId() + " and product with productId=" + product.getProductId() + " has not been saved!");
		}
	}

	@Override
	@Transactional(readOnly=true)
	public GetAccountResponse getAccount() throws InvalidSessionException {
		log.trace("start getAccount()");
		authUtils.ensureLoggedIn();

		// The user is re-read from the database, so a product changed by updateAccount is visible
		// on the next call.
		UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId());
		if (user == null) {
			log.warn("No user found for userId=" + authUtils.getCurrentUserId() + ".");
			return new GetAccountResponse(GetAccountResponse.GetAccountStatus.FAILED_USERNOTFOUND);
		}
		
		// Checked before toDTO is called on the product, which would otherwise fail on null.
		if (user.getProduct() == null) {
			log.warn("User '" + user.getUsername() + "' do not have assignet any product.");
			return new GetAccountResponse(GetAccountResponse.GetAccountStatus.FAILED_NONEPRODUCTASSIGNED);
		}
		
		return new GetAccountResponse(GetAccountResponse.GetAccountStatus.SUCCESS, user.getProduct().toDTO());
	}

	@Override
	@Transactional
	public UpdateAccountStatus updateAccount(Integer userId, Integer productId) throws InvalidSessionException {
		log.trace("start updateAccount(userId=" + userId + ", productId=" + productId + ")");
		// The role check comes before any lookup, so a caller without the admin role learns
		// nothing about whether the ids exist.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		UserEntity user = userDAO.findUserById(userId);
		if (user == null) {
			return UpdateAccountStatus.FAILED_USERNOTFOUND;
		}
		
		ProductEntity product = productDAO.findProductById(productId);
		if (product == null) {
			return UpdateAccountStatus.FAILED_PRODUCTNOTFOUND;

		}
		
		// The product is set and saved first; the log row is written only when updateUser returns
		// non-null, so a failed update leaves no log entry.
		user.setProduct(product);
		UserEntity updatedUser = userDAO.updateUser(user);
		
		if (updatedUser != null) {
			logUserproduct(user, product);
			return UpdateAccountStatus.SUCCESS;
		} else {
			return UpdateAccountStatus.ERROR;

		}
	}

	@Override
	@Transactional(readOnly = true)
	public DeviceProduct.DeviceProductType getDeviceProductType(Integer lanDeviceId) {
		// Delegates with the deleted flag false, which is passed on to findLanDeviceById.
		return getDeviceProductType(lanDeviceId, false);
	}

	@Override
	@Transactional(readOnly = true)
	public DeviceProduct.DeviceProductType getDeviceProductType(Integer lanDeviceId, boolean deleted) {
		log.trace("start getDeviceProductType(lanDeviceId=" + lanDeviceId + ")");
		if (lanDeviceId == null) {
			return null;
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId, deleted);
		if (device == null) {
			return null;
		}

		// The device's product code is compared with plan product codes stored as features of the
		// device's owning user; for example, if that user's PRODUCT_TRIAL feature holds the same
		// code as the device's product, TRIAL is returned. Checks run in the order BASIC, TRIAL,
		// PREMIUM, so when two features hold the same code the earlier one wins. An unset feature
		// yields null, and equals(null) is false, so it never matches.
		String productCode = device.getProduct().getCode();

		// check by basic plan code
		if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_BASIC))) {
			return DeviceProduct.DeviceProductType.BASIC;
		}

		// check by trial plan code
		if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_TRIAL))) {
			return DeviceProduct.DeviceProductType.TRIAL;
		}

		// check by premium plan code
		if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_PREMIUM))) {
			return DeviceProduct.DeviceProductType.PREMIUM;
		}

		return null;
	}

	/**
	 * Plan codes are looked up through the device's owner, so they are defined per user rather
	 * than per device.
	 */
	private String getUserFeatureValue(LanDeviceEntity device, UserFeatureCode code) {
		return this.getUserFeatureValue(device.getUser().getId(), code);
	}

	@Override
	@Transactional(readOnly = true)
	public ProductEntity getProduct(Integer userId, DeviceProduct.DeviceProductType deviceProduct) {
		log.trace("start getDeviceProduct(userId=" + userId + ", deviceProduct=" + deviceProduct + ")");

		if (userId == null) {
			log.debug("Invalid userId: 'null'");
			return null;
		}

		if (deviceProduct == null) {
			log.debug("Invalid deviceProduct: 'null'");
			return null;
		}

		// Any type other than BASIC or TRIAL falls to PREMIUM; the chosen user feature must hold a
		// product code, otherwise the method returns null.
		String productCode = null;
		if (deviceProduct == DeviceProduct.DeviceProductType.BASIC) {
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_BASIC);
		} else if (deviceProduct == DeviceProduct.DeviceProductType.TRIAL) {
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_TRIAL);
		} else {
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_PREMIUM);
		}

		if (productCode == null) {
			log.debug("Not found product code for userId=" + userId + " and deviceProduct=" + deviceProduct + ".");
			return null;
		}

		// Inverse of getDeviceProductType: the plan code stored as a user feature is turned back
		// into a product entity.
		return productDAO.findProductByCode(productCode);
	}

}

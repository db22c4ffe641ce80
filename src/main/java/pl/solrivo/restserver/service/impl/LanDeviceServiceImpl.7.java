package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDeviceResult;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.ShareDeviceResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	
	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	
	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;	
	private AuthenticationUtils authUtils;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	private VideoStreamService videoStreamService;
	private UserDAO userDAO;
	
	/**
	 * Method downgrades device product to basic product type. Do not change device product if basic product does not found.
	 * @param  device
	 * @return {@code true} if product downgraded and {@code false} otherwise
	 * @throws InvalidSessionException
	 */
	private boolean downgradeDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
		log.trace(new StringBuilder("downgradeDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId()).append(")").toString());
				
		ProductEntity productDowngradeTo = productManagementService.getProduct(device.getUser().getId(), DeviceProduct.DeviceProductType.BASIC);
		if ( productDowngradeTo == null ) {
			log.warn(new StringBuilder("Not found basic product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
			return false;
		}
		
		device.setProduct(productDowngradeTo);
		device.setProductDate(systemSupport.getCurrentDate());
		if ( lanDeviceDAO.updateLanDevice(device) == null ) {
			log.warn(new StringBuilder("Failed to update device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
			return false;
		}
		
		productManagementService.logDeviceproduct(device.getLanDeviceId(), productDowngradeTo.getProductId());
		
		downgradeVideoQuality(device, productDowngradeTo);
		
		return true;
	}

	/**
	 * Method do video quality downgrade if necessary
	 * @param  device
	 * @param  product new product type
	 * @throws InvalidSessionException
	 */
	private void downgradeVideoQuality(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
		log.trace(new StringBuilder("start downgradeVideoQuality(device with lanDeviceId=").append(device.getLanDeviceId())
				  .append(", product with productId=").append(product.getProductId()).append(")").toString());
		
		VideoQualityLevel maxVideoQuality = VideoQualityLevel.parse(product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY));
		if ( maxVideoQuality == null ) {
			log.debug(new StringBuilder("Max video quality for product with productId=").append(product.getProductId()).
					  append(" is not . Video quality for device wth lanDeviceId=").append(device.getLanDeviceId()).
					  append(" will not bee downgraded.").toString());
			return;
		}
		
		VideoQualityLevel currentVideoQuality = VideoQualityLevel.parse(device.getParamValue("video_quality"));
		if ( !isNeedToDowngradeVideoQaulity(currentVideoQuality, maxVideoQuality) ) {
			log.debug(new StringBuilder("There is no need to downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());			
			return;
		}
		
		log.debug(new StringBuilder("Device with lanDeviceId=").append(device.getLanDeviceId()).
				  append(" has video quality with higher rank than product max video quality. Video quality will be downgraded.").toString());
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "video_quality", maxVideoQuality.name());
		if ( updateSettingStatus != UpdateSettingStatus.SUCCESS ) {
			log.debug(new StringBuilder("Failed to downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId())
					  .append(": ").append(updateSettingStatus).append(".").toString());
			log.debug(new StringBuilder("Downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(" will be done during restore configuration procedure.").toString());
			
			device.setParam("video_quality", maxVideoQuality.name(), maxVideoQuality.name());
			if ( lanDeviceDAO.updateLanDevice(device) == null ) {
				log.warn(new StringBuilder("Failed to defer downgrade video quality for device with lanDeviceId=").append(device.getLanDeviceId()).append(" to restore configuration procedure.").toString());
			}
		}
	}

	/**
	 * Method checks if video quality need to be downgraded. 
	 * Video quality will be downgraded if rank of {@code currentQuality} video quality higher than rank of {@code otherQaulity} video quality. 
	 * If rank of {@code currentQuality} is 1 video quality will not downgraded (it has lowest possible rank).
	 * @param  currentQaulity
	 * @param  otherQaulity
	 * @return {@code true} if video quality have to be downgraded and {@code false} otherwise
	 */
	private boolean isNeedToDowngradeVideoQaulity(VideoQualityLevel currentQaulity, VideoQualityLevel otherQaulity) {
		log.trace(new StringBuilder("start isNeedToDowngradeVideoQaulity(currentQaulity=").append(currentQaulity).append(", otherQaulity=").append(otherQaulity).append(")").toString());
		
		if ( currentQaulity.ordinal() == 1 ) {
			log.debug("Current video quality has the lowest rank. There is no need to downgrade video quality.");
			return false;
		} else if ( (currentQaulity.ordinal() - otherQaulity.ordinal()) > 0 )
			return true;
		
		return false;
	}

	@Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {
		
		if ( lanDeviceId == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDDEVICEID);
		}
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if ( device == null || device.getDeleted() ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
		}
		
		UpdateDeviceProductResponse response = updateDeviceProduct(device, productType);
		
		if ( productType == DeviceProduct.DeviceProductType.TRIAL && response.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS  ) {
			String templateCode = productManagementService.getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE);
			if ( templateCode != null ) {
				Map<String, String> placeholders = new HashMap<String, String>();
				placeholders.put("%CAMERANAME%", device.getName());
				placeholders.put("%EXPIRYDATE%", Utils.formatDate(response.getValidTo(), "yyyy-MM-dd"));
				emailNotificationService.sendEmail(device.getUser().toDTO(), templateCode, placeholders, null);
			}
		}
		
		return response;
	}
	
	@Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {
		log.trace(new StringBuilder("start updateDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId())
				  .append(", productType=").append(productType).append(")").toString());
		
		if ( productType == null) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
		}
		
		ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
		if ( product == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
		}
		
		DeviceProduct.DeviceProductType previousProductType = productManagementService.getDeviceProductType(device.getLanDeviceId());
		
		Date currentDate = systemSupport.getCurrentDate();
		if ( productType == DeviceProduct.DeviceProductType.TRIAL ) {
			Date trialValidTo = constructTrialValidTo(product.getProductId());
			if ( trialValidTo == null ) {
				log.warn(new StringBuilder("Calculated trial valid to date for device with lanDeviceId=").append(device.getLanDeviceId()).append(" is null.").toString());
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setTrialProductDate(currentDate);
			device.setValidTo(trialValidTo);
		} else if ( productType == DeviceProduct.DeviceProductType.PREMIUM ) {
			Date premiumValidTo = constructPremiumValidTo(device);
			if ( premiumValidTo == null ) {
				log.warn(new StringBuilder("Calculated premium valid to date for device with lanDeviceId=").append(device.getLanDeviceId()).append(" is null.").toString());
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setValidTo(premiumValidTo);
			if ( device.getTrialProductDate() == null ) {
				device.setTrialProductDate(currentDate);
			}
		}
		
		device.setProduct(product);
		device.setProductDate(currentDate);
		if ( lanDeviceDAO.updateLanDevice(device) == null ) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
		}
		
		productManagementService.logDeviceproduct(device.getLanDeviceId(), product.getProductId());
		
		return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS, previousProductType, productType, product.getName(), device.getValidTo());
	}
	
	/**
	 * Refreshes the IP address of the device (unless its gateway is not connected or is embedded)
	 * and returns the current state of the device.
	 */
	@Override
	@Transactional
	public ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddress) throws InvalidSessionException {
		log.trace("checkLanDeviceAfterErrorReport");
		authUtils.ensureLoggedIn();

		LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			log.warn(new StringBuilder("cannot find LD with id ").append(lanDeviceId).toString());
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}
		String gatewayClientMacAddress = device.getGatewayClient().getMac();
		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
		if (gatewayDevice == null) {
      log.debug(new StringBuilder("GC ").append(gatewayClientMacAddress).append(" not connected, ignoring error report").toString());
    } else if (gatewayDevice.isEmbedded()) {
			log.debug(new StringBuilder("GC ").append(gatewayClientMacAddress).append(" is embedded, ignoring error report").toString());
		}
		else {
			updateIpAddress(device, false, true);
		}

		device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
		LanDevice lanDevice = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
		detectAndSetLocalIpAddress(remoteAddress, lanDevice);
		return new ErrorReportResponse(lanDevice);
	}

  @Override
  @Transactional
  public ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
    log.trace(new StringBuilder("start shareLanDevice(lanDeviceId=")
        .append(lanDeviceId).append(", email=").append(email).append(")").toString());
    authUtils.ensureLoggedIn();
    
    if (lanDeviceId == null) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
    }
    
    if (email == null || email.trim().isEmpty()) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILUNDEFINED);
    }

    UserEntity donor = authUtils.getCurrentUser();
    LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, donor.getId());
    if (device == null) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICENOTFOUND);
    }
    //so let's see if exist in user table
    UserEntity recipient = null;
    try {
      recipient = userDAO.findUserByEmailAddress(email);
    } catch (RuntimeException re) {
      return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
    }
    if (recipient == null) {
      if (isDeviceShared(device, email)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
      }
      device.addShare(email);
      if (lanDeviceDAO.updateLanDevice(device) == null) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
      }
      
      // send invitation to register
      if (!sendShareDeviceInvitation(email, donor, device)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILPROBLEM);
      }
    } else {
      //check if already shared
      if (isDeviceShared(device, recipient)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
      }
      device.addShare(recipient);
      if (lanDeviceDAO.updateLanDevice(device) == null) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.ERROR);
      }

      // notify the registered user
      if (!sendShareDeviceNotification(recipient, donor, device)) {
        return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.FAILED_EMAILPROBLEM);
      }

    }
    return new ShareDeviceResponse(ShareDeviceResult.ShareDeviceStatus.SUCCESS);
  }

  private boolean isDeviceShared(LanDeviceEntity device, String email) {
    for(ShareEntity share : device.getShares()) {
      if (share.getEmail() != null && share.getEmail().equals(email)) {
        return true;
      }
    }
    return false;
  }

  private boolean sendShareDeviceInvitation(String recipient, UserEntity donor, LanDeviceEntity device) {
    Map<String, String> placeholders = new HashMap<String, String>();
    EmailNotificationService.EmailCode emailCode = null;
    
    if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_CAMERA;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient);
    } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_NAS;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient);
    }
    return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);

  }
  
  private boolean isBlank(String text) {
    if (text == null || text.isEmpty()) {
      return true;
    }
    return false;
  }

  private boolean isDeviceShared(LanDeviceEntity device, UserEntity user) {
    for(ShareEntity share : device.getShares()) {
      if (share.getUser() != null && share.getUser().getId().equals(user.getId())) {
        return true;
      }
    }
    return false;
  }

  private boolean sendShareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
    Map<String, String> placeholders = new HashMap<String, String>();
    EmailNotificationService.EmailCode emailCode = null;
    
    if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_CAMERA;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
    } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
      emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_NAS;
      placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
      placeholders.put("%USER_EMAIL%", donor.getEmail());
      placeholders.put("%LANDEVICE_NAME%", device.getName());
      placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
    }
    return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);

  }
  
}

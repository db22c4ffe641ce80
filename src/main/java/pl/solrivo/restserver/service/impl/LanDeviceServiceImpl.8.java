package pl.solrivo.restserver.service.impl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDeviceResult;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.DeviceSharedWithResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.UnshareDeviceResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	
	private LanDeviceDAO lanDeviceDAO;
	
	private AuthenticationUtils authUtils;
	
	private EmailNotificationService emailNotificationService;
	
	private UserDAO userDAO;
	
	
	private enum PeriodUnit {DAY, MONTH}
	

	@Override
	@Transactional
	public UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start unshareLanDevice(lanDeviceId=").append(lanDeviceId)
			.append(", email=").append(email).append(")")
			.toString());
		
		authUtils.ensureLoggedIn();

		// null parameter check: lanDeviceId
		if (lanDeviceId == null) {
			return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
		}
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		
		// device exists?
		if (device == null) {
			return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTFOUND);
		}
		
		UserEntity claimant = authUtils.getCurrentUser();
		
		// does the current user own the device?
		if (isOwnerOfDevice(claimant, device)) {
			
			// null parameter check: email
			if (email == null || email.trim().isEmpty()) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILUNDEFINED);
			}
			
			UserEntity recipient = null;
			
			try {
				recipient = this.userDAO.findUserByEmailAddress(email);
			} catch (RuntimeException re) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
			}
			
			// unregistered user
			if(recipient == null) {
				// is device shared with email?
				if (!isDeviceShared(device, email)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				} else {
					device.removeShare(email);
				}
				
				if (lanDeviceDAO.updateLanDevice(device) == null) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
				}
				
				if (!this.sendUnshareDeviceNotification(email, claimant, device)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			} else
			// registered user
			{
				// is device shared with that user?
				if (!isDeviceShared(device, recipient)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				} else {
					device.removeShare(recipient);
				}
				
				if (lanDeviceDAO.updateLanDevice(device) == null) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
				}
				
				if (!this.sendUnshareDeviceNotification(recipient, claimant, device)) {
					return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			}
		
		// claimant is the shared user
		} else {
			// is device shared with claimant?
			if (!isDeviceShared(device, claimant)) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
			} else {
				device.removeShare(claimant);
			}
			
			if (lanDeviceDAO.updateLanDevice(device) == null) {
				return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.ERROR);
			}
		}

		return new UnshareDeviceResponse(UnshareDeviceResult.UnshareDeviceStatus.SUCCESS);
	}

	private boolean isOwnerOfDevice(UserEntity user, LanDeviceEntity device) {
		return device.getUser().getId().equals(user.getId());
	}
	
	private boolean sendUnshareDeviceNotification(String recipient,
			UserEntity donor, LanDeviceEntity device) {
		
		Map<String, String> placeholders = new HashMap<String, String>();			
		EmailNotificationService.EmailCode emailCode = null;
		
		if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient);
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		}else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient);
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}
		return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
	}
	
	private boolean sendUnshareDeviceNotification(UserEntity recipient,
			UserEntity donor, LanDeviceEntity device) {
		
		Map<String, String> placeholders = new HashMap<String, String>();			
		EmailNotificationService.EmailCode emailCode = null;
		
		if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		}else if(device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")){
			placeholders.put("%USER_NAME%", new StringBuilder()
					.append(donor.getFirstname())
					.append(" ")
					.append(donor.getLastname())
					.toString());
			placeholders.put("%USER_EMAIL%", donor.getEmail());
			placeholders.put("%LANDEVICE_NAME%", device.getName());
			placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
			emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}
		
		return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
	}

	@Override
	@Transactional(readOnly=true)
	public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start deviceSharedWith(lanDeviceId=")
			.append(lanDeviceId)
			.append(")")
			.toString());
		
		authUtils.ensureLoggedIn();

		// null parameter check: lanDeviceId
		if (lanDeviceId == null) {
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED);
		}
		
		LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, authUtils.getCurrentUserId());
		
		if (device == null) {
			// either device does not exist or does not belong to current user
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.FAILED_DEVICENOTFOUND);
		}
		
		if (device.getShares() == null) {
			return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.ERROR);
		}
		
		List<DeviceShare> shares = new ArrayList<DeviceShare>();
		
		for (ShareEntity share : device.getShares()) {
			UserEntity user = share.getUser();
			if (user == null) {
				shares.add(new DeviceShare(share.getEmail(), null, share.getName()));
			} else {
				shares.add(new DeviceShare(user.getEmail(), user.getId(), share.getName()));
			}
		}
		
		return new DeviceSharedWithResponse(SharedWithResult.DeviceSharedWithStatus.SUCCESS, shares);
	}			
				
	@Transactional
	@Override
	public LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer lanDeviceId)
	throws InvalidSessionException {
		log.trace(
			new StringBuilder()
			.append("start getLanDeviceByIdWithAccessVerification(lanDeviceId=")
			.append(lanDeviceId)
			.append(")")
			.toString());
		
		authUtils.ensureLoggedIn();
		
		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		Integer currentUserId = authUtils.getCurrentUserId();
		
		if (lanDevice == null) {
			log.debug(
				new StringBuilder()
				.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
				.append(lanDeviceId)
				.append(") - not found lanDevice, returning null").toString());
			return null;
		}
		
		if (currentUserId.equals(lanDevice.getUser().getId())) {
			log.debug(
				new StringBuilder()
				.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
				.append(lanDeviceId)
				.append(") - lanDevice belongs to current user - returning lanDevice=")
				.append(lanDevice.toString())
				.toString());
			return lanDevice;

		} else {
			if (lanDevice.getShares().isEmpty()) {
				log.debug(
					new StringBuilder()
					.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
					.append(lanDeviceId)
					.append(") - lanDevice does not belong to current and doesn't have shares - returning null")
					.toString());
				return null;

			} else {
				for (ShareEntity share : lanDevice.getShares()) {
					Integer userId = share.getUser() != null ? share.getUser().getId() : null;
					
					if (currentUserId.equals(userId)) {
						log.debug(
							new StringBuilder()
							.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
							.append(lanDeviceId)
							.append(") - lanDevice shared with current user - returning lanDevice=")
							.append(lanDevice.toString())
							.toString());
						return lanDevice;
					}
				}

				log.trace(
					new StringBuilder()
					.append("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=")
					.append(lanDeviceId)
					.append(") - lanDevice does not belong to current and user_id not found in shares - returning null")
					.toString());
				return null;
			}
		}
	}

	@Override
	public GetPairingResponse getPairing(String mac) {
		LanDeviceEntity lanDeviceEntity = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);
		
		if(lanDeviceEntity == null) {
			log.debug(new StringBuilder("pairing details requested for LD ").append(mac).toString());
			return new GetPairingResponse(GetPairingResponse.Status.ERROR);
		}
		
		return new GetPairingResponse(GetPairingResponse.Status.SUCCESS, lanDeviceEntity.getUser().getEmail());
	}
	
	@Override
	@Transactional
	public CancelPairingResponse cancelPairing(String mac, String email) {
		LanDeviceEntity lanDeviceEntity = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);
		
		if(lanDeviceEntity == null) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": no such lan device").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		String currentEmail = lanDeviceEntity.getUser().getEmail();
		if(!currentEmail.equals(email)) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": email addresses don't match").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		RemoveResponse removeResponse = removeLanDevice(lanDeviceEntity);
		if(removeResponse.status != RemoveResponse.RemoveStatus.OK) {
			log.debug(new StringBuilder("cannot cancel pairing for LD ").append(mac).append(": failed to delete device").toString());
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		return new CancelPairingResponse(CancelPairingResponse.Status.SUCCESS);			
	}
	
	private class ConfigurationDeviceResponse {
		private GenericLanDevice.ConfigurationStatus status;
		private LanDeviceEntity device;
		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
			super();
			this.status = status;
		}
		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status,
				LanDeviceEntity device) {
			super();
			this.status = status;
			this.device = device;
		}
	}
	
}

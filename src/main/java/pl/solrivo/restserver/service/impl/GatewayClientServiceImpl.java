/*
 * Manages gateway clients for logged-in users and administrators. It covers activation by code,
 * soft removal, status and DTO queries, and admin commands sent through the container server, such
 * as proxied HTTP, scripts and upgrades. It also tracks sessions on connect and disconnect, stores
 * device debug logs, and maintains UPnP and local DNS records. Stored state comes from the DAOs,
 * while live device state comes from gatewayDeviceConnection.findById, which many methods use as
 * the "connected" test. User-facing methods first call authUtils.ensureLoggedIn or
 * ensureHasRole(ADMIN); device callbacks such as updateGatewayClientStatus, processLogs,
 * forwardUpnpStatus and the force reboot/upgrade checks run without those checks. A DNS change
 * first creates or deletes the record through dnsimpleGate, then pushes it to connector's
 * /rest/dns endpoint, and the resulting address and record id are saved on the entity.
 */
package pl.solrivo.restserver.service.impl;

import static pl.solrivo.restserver.util.ExceptionsTrigger.throwIfBlank;
import static pl.solrivo.restserver.util.ExceptionsTrigger.throwIfNull;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.DomainName.AddressType;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.PathParam;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ConfigureGCLogsService;
import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.UpnpForwardingService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.GatewayClientVersionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.ActivateGcResponse.ActivateStatus;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse.GCStatus;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse.RemoveStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.service.impl.DnsimpleGate.Record;
import pl.solrivo.restserver.util.Utils;

@Service
public class GatewayClientServiceImpl implements GatewayClientService {
    
    /**
     * Key under which the number of failed activation attempts is kept through
     * authUtils.storeData/getStoredData; activeteGatewaClient uses it to lengthen the wait after
     * each wrong code.
     */
    private static final String UNSUCCESSFUL_ATTEMPT_COUNT = "unsuccessful_attempt_count";

    private static Logger log = Logger.getLogger(GatewayClientServiceImpl.class);
    
    /**
     * Collaborators below are set once by Spring through the annotated setters and are read-only
     * afterwards.
     */
    private GatewayClientDAO gatewayClientDAO;    
    private LanDeviceDAO lanDeviceDAO;
    private GatewayClientSessionDAO gatewayClientSessionDAO;
    private GatewayClientVersionDAO gatewayClientVersionDAO;
    private GatewayDeviceConnectionService gatewayDeviceConnection;
    private AuthenticationUtils authUtils;
    private EventlogService eventlogService;
    private ActivationCodeHandler activationCodeHandler;
    private DeviceDriverFactory deviceDriverFactory;    
    private DebuglogDAO debuglogDAO;
    private ContainerserverServiceFactory  containerserverServiceFactory;
    private SystemSupport systemSupport;
    private ParameterService parameterService;
    private DnsimpleGate dnsimpleGate;
    private Connector connector;
    
    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }   
    
    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }
    
    @Autowired
    @Required
    public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
        this.gatewayClientSessionDAO = gatewayClientSessionDAO;
    }
    
    @Autowired
    @Required
    public void setGatewayClientVersionDAO(GatewayClientVersionDAO gatewayClientVersionDAO) {
        this.gatewayClientVersionDAO = gatewayClientVersionDAO;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
        this.authUtils = authUtils;
    }

    @Autowired
    @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }

    @Autowired
    @Required
    public void setActivationCodeHandler(ActivationCodeHandler activationCodeHandler) {
        this.activationCodeHandler = activationCodeHandler;
    }
    
    @Autowired
    @Required
    public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
        this.deviceDriverFactory = deviceDriverFactory;
    }

    @Autowired
    @Required
    public void setDebuglogDAO(DebuglogDAO debuglogDAO) {
        this.debuglogDAO = debuglogDAO;
    }
    
    @Autowired
    @Required
    public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
        this.containerserverServiceFactory = containerserverServiceFactory;
    }
    
    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }
    
    @Autowired
    @Required
    public void setDnsimpleGate(DnsimpleGate dnsimpleGate) {
        this.dnsimpleGate = dnsimpleGate;
    }
    
    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public List<GatewayClient> getGatewayClients() throws InvalidSessionException {
        log.trace("start getGatewayClients()");
        authUtils.ensureLoggedIn();
        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsWithCorrectDevicesByUserId(authUtils.getCurrentUserId());
        return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
    }
    
    @Override
    public List<GatewayClient> getAllGatewayClients() throws InvalidSessionException {
        log.trace("start getGatewayClients()");
        authUtils.ensureLoggedIn();
        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClients(authUtils.getCurrentUserId(), false);
        return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
    }

    @Override
    @Transactional
    public ActivateGcResponse activeteGatewaClient(String code) throws InvalidSessionException {
        log.trace("start activeteGatewaClient(code=" + code + ")");
        authUtils.ensureLoggedIn();
        String mac = activationCodeHandler.getMacAddress(code);
        if (mac == null) {
            log.debug("Incorrect code");
            // The delay is taken before the counter is increased, so the first wrong code waits 0
            // s, the second 2 s and the third 4 s (count 2 × 2 = 4, so 4000 ms in delay).
            delay(getUnsuccessfulAttemptCount() * 2);
            increaseUnsuccessfulAttemptCount();
            eventlogService.registerEventlog(GCEventType.ACTIVATE, null, null,
                                             ActivateStatus.INCORRECTCODE.name(), null);
            return new ActivateGcResponse(ActivateStatus.INCORRECTCODE);
        }

        // Lookup is by serial number, which is valid here because new clients below get the MAC as
        // serial number, MAC and name.
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientBySerialNumber(mac);
        // ERROR is only a starting value; every later branch overwrites it before the response is
        // built.
        ActivateGcResponse.ActivateStatus status = ActivateStatus.ERROR;

        if (gatewayClient != null) {
            eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayClient.getMac(), null,
                                             ActivateStatus.ALREADYACTIVATED.name(), null);
            return new ActivateGcResponse(ActivateStatus.ALREADYACTIVATED,
                                          gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
        }

        // The device must be live on the gateway connection to be activated, because its device
        // type is copied from the live record.
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(mac);
        if (gatewayDevice != null) {    
            gatewayClient = new GatewayClientEntity();
            gatewayClient.setSerialNumber(mac);
            gatewayClient.setMac(mac);
            gatewayClient.setName(mac);
            gatewayClient.setDeleted(false);
            gatewayClient.setActivationDate(new Date());
            gatewayClient.setUser(authUtils.getCurrentUser());
            gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
            
            // The DAO result replaces the local entity, so a null return both selects ERROR and
            // leaves the response without a DTO.
            gatewayClient = gatewayClientDAO.saveGatewayClient(gatewayClient);
            if (gatewayClient == null) {
                status = ActivateGcResponse.ActivateStatus.ERROR;
                eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(), 
                                                 gatewayDevice.getPublicIpAddress(), status.name(),
                                                 "Gateway client was not stored in database");
            } else {
                status = ActivateGcResponse.ActivateStatus.SUCCESS;
                eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(),
                                                 gatewayDevice.getPublicIpAddress(), status.name(), null);
                // Registration on connector happens only after a successful save, so a failed save
                // never leaves the MAC flagged as registered.
                connector.setRegistered(gatewayClient.getMac(), true);
            }
        } else {
            status = ActivateGcResponse.ActivateStatus.NOTCONNECTED;
            eventlogService.registerEventlog(GCEventType.ACTIVATE, mac, null, status.name(), null);
        }
        // NOTCONNECTED and failed saves reach this point with gatewayClient null, hence the null
        // check before toDTO.
        ActivateGcResponse response = new ActivateGcResponse(status, gatewayClient == null ? null : 
		gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
        log.debug("activate response: " + response.toString());
        return response;
    }
    
    /**
     * A missing stored value counts as zero attempts.
     */
    private Integer getUnsuccessfulAttemptCount() {
        Integer attemptCount = (Integer) authUtils.getStoredData(UNSUCCESSFUL_ATTEMPT_COUNT);
        return attemptCount == null ? 0 : attemptCount;
    }
    
    /**
     * Read-increment-store through authUtils; two concurrent wrong codes on the same stored data
     * can both read the same count.
     */
    private void increaseUnsuccessfulAttemptCount() {
        authUtils.storeData(UNSUCCESSFUL_ATTEMPT_COUNT, getUnsuccessfulAttemptCount() + 1);
        
    }
    
    /**
     * time is in seconds and is multiplied by 1000 for Thread.sleep, so delay(3) waits about 3000
     * ms. An interruption ends the wait early, and the method then returns normally.
     */
    private void delay(int time) {
        log.trace("start delay(time=" + time + ")");
        try {
            Thread.sleep(time * 1000);
        } catch (InterruptedException e) {
        }
        log.trace("exit from delay");
    }
    
    @Override
    public boolean detectDeviceClient(String serialNumber) throws InvalidSessionException {
        log.trace("start detectDeviceClient(" + serialNumber + ")");
        if (gatewayDeviceConnection != null && gatewayDeviceConnection.findById(serialNumber) != null) {
			return true;
        }
		return false;
    }
    
    @Override
    @Transactional
    public RemoveResponse removeGatewayClient(@PathParam("gc_id") Integer gatewayClientId) throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gatewayClientId, authUtils.getCurrentUserId(), true);
        if (gatewayClient == null) {
            return new RemoveResponse(RemoveStatus.FAILED);
        }
        // The LAN devices are changed in place on the loaded entity and are saved together with
        // the client by the single updateGatewayClient call below.
        for (LanDeviceEntity device : gatewayClient.getLanDevices()) {
            device.setDeleted(true);
        }
        gatewayClient.setDeleted(true);
        GatewayClientEntity updatedGatewayClient = gatewayClientDAO.updateGatewayClient(gatewayClient);
        if (updatedGatewayClient != null) {
            connector.setRegistered(gatewayClient.getMac(), false);
            return new RemoveResponse(RemoveStatus.OK);
        }
        return new RemoveResponse(RemoveStatus.ERROR);
    }

    @Override
    @Transactional(readOnly = false)
    public GCStatusResponse getGatewayClientStatus(@PathParam("gc_id") int gatewayClientId) throws InvalidSessionException {
        log.trace("start getGatewayClientStatus(" + gatewayClientId + ")");
        authUtils.ensureLoggedIn();
        GatewayClientEntity gatewayClient = getGatewayClientByIdWithAccessVerification(gatewayClientId, false);
        if (gatewayClient == null) {
            return new GCStatusResponse(GCStatus.INVALIDID);
        }
        GatewayClient dto = gatewayClient.toDTO(gatewayDeviceConnection, null, false, false);
        if (detectDeviceClient(gatewayClient.getMac())) {
            return new GCStatusResponse(GCStatus.OK, dto);            
        }
        return new GCStatusResponse(GCStatus.NOTCONNECTED, dto);
    }

    /**
     * Returns the client when the current user owns it. Otherwise it repeats the lookup through
     * the sharing query, which returns null when the client is not shared with that user. The
     * owner comparison needs getUser() to be non-null on every stored client.
     */
    private GatewayClientEntity getGatewayClientByIdWithAccessVerification(Integer gatewayClientId, boolean fetchLanDevices) throws InvalidSessionException {
        log.debug("start getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ")");
        authUtils.ensureLoggedIn();
        Integer currentUserId = authUtils.getCurrentUserId();
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClientId, fetchLanDevices);
        if (gatewayClient == null) {
            log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - not found gatewayClient, returning null");
        	return null;            
        }
        if (currentUserId.equals(gatewayClient.getUser().getId())) {
            log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - gatewayClient belongs to current user - returning gatewayClient=" + gatewayClient.toString());
        	return gatewayClient;
        }
        gatewayClient = gatewayClientDAO.findGatewayClientByIdSharedWithUserId(gatewayClientId, currentUserId);
        log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - gatewayClient found = " + (gatewayClient != null ? gatewayClient.toString() : null));
        return gatewayClient;
    }    

    @Override
    public Integer getGCCount() throws InvalidSessionException {
        log.trace("start getGCCount()");
        authUtils.ensureLoggedIn();
        Long count = gatewayClientDAO.countGatewayClientsForUserId(authUtils.getCurrentUserId());
        return count.intValue();
    }

    @Override
    @Transactional
    public SaveResponse updateGatewayClient(GatewayClient gatewayClient) throws InvalidSessionException {
        log.trace("start updateGatewayClient(gatewayClient=" + gatewayClient + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (gatewayClient == null) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }
        GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientById(gatewayClient.getGatewayClientId(), false);
        if (gatewayClientEntity == null) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }
		// The comparison must run before the setters below, which copy the DTO values onto the
		// entity and would otherwise always make the two equal.
		if (isGatewayClientModified(gatewayClient, gatewayClientEntity)) {
			gatewayClientEntity.setModificationDate(new Date());
		}
        gatewayClientEntity.setMac(gatewayClient.getMac());
        gatewayClientEntity.setName(gatewayClient.getName());
        gatewayClientEntity.setSerialNumber(gatewayClient.getSerialNumber());
        // Only a change of the deleted flag is applied; when DTO and entity already agree, the
        // flag and the activation date stay untouched.
        if (gatewayClient.getDeleted() && !gatewayClientEntity.getDeleted()) {
			gatewayClientEntity.setDeleted(true);
        } else if (!gatewayClient.getDeleted() && gatewayClientEntity.getDeleted()) {
			gatewayClientEntity.setDeleted(false);
            gatewayClientEntity.setActivationDate(new Date());
        }
		GatewayClientEntity updatedGatewayClient = gatewayClientDAO.updateGatewayClient(gatewayClientEntity);
		return updatedGatewayClient == null ? new SaveResponse(SaveResponse.SaveStatus.NOTSAVED) :
				new SaveResponse(SaveResponse.SaveStatus.SAVED);
    }
	
	/**
	 * Checks name, MAC, serial number and deleted flag in turn and stops at the first difference.
	 * The DTO getters are dereferenced, so each of them must be non-null once dto itself is
	 * non-null.
	 */
	private boolean isGatewayClientModified(GatewayClient dto, GatewayClientEntity gc) {
		if (dto == null || gc == null)
			return false;
		if (!dto.getName().equals(gc.getName()))
			return true;
		if (!dto.getMac().equals(gc.getMac()))
			return true;
		if (!dto.getSerialNumber().equals(gc.getSerialNumber()))
			return true;
		if (!dto.getDeleted().equals(gc.getDeleted()))
			return true;
		return false;
	}
	
    @Override
    public GatewayClient getGatewayClientBasicInfo(String macAddress) throws InvalidSessionException {
        log.trace("start getGatewayClientBasicInfo(macAddress=" + macAddress + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (macAddress == null || macAddress.trim().length() != 17) {
            return null;
        }
        GatewayClient gatewayClient = new GatewayClient();
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
        } else {
            gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
            gatewayClient.setConnectedDate(gatewayDevice.getConnectedDate());
            gatewayClient.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
            gatewayClient.setMac(gatewayDevice.getMac());
        }
        return gatewayClient;
    }

    @Override
    public GatewayClient getGatewayClient(Integer gatewayClientId) throws InvalidSessionException {
        log.trace("start getGatewayClient(getGatewayClient=" + gatewayClientId + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (gatewayClientId == null) {
            return null;
        }
		GatewayClientEntity foundGatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClientId, false);
		if (foundGatewayClient == null) {
			return null;
		}
		return foundGatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory,
										false, false);
    }

    @Override
    public GatewayClientResponse send(String macAddress, String url) throws InvalidSessionException {       
        log.trace("start send(macAddress=" + macAddress + ", url=" + url + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (macAddress == null || macAddress.trim().length() != 17) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }

		// getHttpClientService switches the service to TCP_PROXY before each use.
		HTTPClientService httpClientService = getHttpClientService();
		try {
			HTTPClientServiceResult response = httpClientService.get(macAddress, new URL(url));
            GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
			gatewayClientResponse.status = translateResponseStatus(response.getResult());
			if (response.getResult() == HTTPClientServiceResult.Result.OK) {
				gatewayClientResponse.body = response.getBodyAsText();
			}
			return gatewayClientResponse;
		} catch (MalformedURLException e) {
			log.warn("Error occured sending data via gateway client: " + e.getMessage());
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
		}     
    }
	
    @Override
    public GatewayClientResponse sendPost(String macAddress, String url, String body) throws InvalidSessionException {
        log.trace("start sendPost(macAddress=" + macAddress + ", url=" + url + ", body=" + body + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (macAddress == null || macAddress.trim().length() != 17) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }

		HTTPClientService httpClientService = getHttpClientService();
		try {
            HTTPClientServiceResult response = httpClientService.post(macAddress, new URL(url),
                                                                      null, body.getBytes());
            GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
			gatewayClientResponse.status = translateResponseStatus(response.getResult());
			if (response.getResult() == HTTPClientServiceResult.Result.OK) {
				gatewayClientResponse.body = response.getBodyAsText();
			}
			return gatewayClientResponse;
		} catch (MalformedURLException e) {
			log.warn("Error occured sending data via gateway client: " + e.getMessage());
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
		}
	}

	@Override
	public GatewayClientResponse restart(String macAddress) throws InvalidSessionException {
        log.trace("start restart(macAddress=" + macAddress + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        return doForceUpgrade(macAddress);
    }
	
	public GatewayClientResponse forceUpgrade(String macAddress) throws InvalidSessionException {
		log.trace("start forceUpgrade(macAddress=" + macAddress + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		return doForceUpgrade(macAddress);
	}
	
	/**
	 * Shared core of restart, forceUpgrade and forceUpgradeIfRequired, with no role check of its
	 * own. It validates the MAC length, requires a live device, then asks the connection service
	 * to upgrade. OK only means the request was issued, not that the upgrade finished.
	 */
	private GatewayClientResponse doForceUpgrade(String macAddress) {
		if (macAddress == null || macAddress.trim().length() != 17) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }
        gatewayDeviceConnection.forceUpgrade(macAddress);
        return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.OK);
    }
	
    /**
     * A null result maps to ERROR. NOACCESS and NOANSWER both map to FAILED_NOANSWER, and ERROR or
     * any other value maps to ERROR.
     */
    private GatewayClientResponse.GatewayClientResponseStatus translateResponseStatus(
            HTTPClientServiceResult.Result result) {
        if (result == null) {
            return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
        }
        switch (result) {
            case OK:
                return GatewayClientResponse.GatewayClientResponseStatus.OK;
            case NOACCESS:
                return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
            case NOANSWER:
                return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
            case ERROR:
            default:
                return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public VerifyGcResponse verifyGatewayClient(String activationCode,
	    boolean forceGCCheck) throws InvalidSessionException {
		log.trace("start verifyGatewayClient(activationCode=" + activationCode + ")" + "checking GatewayClient: "
				+ forceGCCheck);
		authUtils.ensureLoggedIn();
		
		// These defaults are returned unless a LAN device is stored for the MAC, in which case the
		// first one's credentials replace them below.
		String username = "root";
		String password = "";
		String macAddress = activationCodeHandler.getMacAddress(activationCode);
		if (macAddress == null) {
            return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, username, password);
        }
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByMacAddress(macAddress);
        // A client not yet stored (null) passes this check, so codes for devices still awaiting
        // activation can be verified.
        if (gatewayClient != null && !belongsToCurrentUser(gatewayClient)) {
            return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_ANOTHERACCOUNTASSIGNED, username, password);
        }
        log.trace("retrived mac address: " + macAddress);
        List<LanDeviceEntity> lanDevices = lanDeviceDAO.findAllLanDevicesByMac(macAddress);

        // Only the first LAN device from findAllLanDevicesByMac supplies credentials; the order is
        // whatever the DAO returns.
        if (lanDevices.size() > 0) {
            username = lanDevices.get(0).getUsername();
            password = lanDevices.get(0).getPass();
        }

        if (forceGCCheck) {
            GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
            if (gatewayDevice == null) {
            	boolean activationCodeAsMac = activationCodeHandler.isMacAddress(activationCode);
                return new VerifyGcResponse(activationCodeAsMac ? VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL : VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, username, password);
            }
        }
        return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, username, password);
    }

	@Override
    @Transactional(readOnly = true)
    public VerifyGcResponse verifyGatewayClient(String activationCode) throws InvalidSessionException {
        return verifyGatewayClient(activationCode, false);
    }
	
    /**
     * Requires a non-null user on the entity, as the owner id is read from it directly.
     */
    private boolean belongsToCurrentUser(GatewayClientEntity gatewayClient) {
        return gatewayClient.getUser().getId().equals(authUtils.getCurrentUserId());
    }

	@Override
	public String getGatewayClientMACById(Integer gatewayClienId) throws InvalidSessionException {
		log.trace("start getGatewayClientById(gatewayClienId=" + gatewayClienId + ")");
        if (gatewayClienId == null) {
            return null;
        }
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClienId, false);
        return gatewayClient != null ? gatewayClient.getMac() : null;
	}

    @Override
    public GatewayClientResponse runScript(String macAddress, String scriptName) throws InvalidSessionException {
        log.trace("start runScript(macAddress=" + macAddress + ", scriptName=" + scriptName + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (macAddress == null || macAddress.trim().length() != 17) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }
        ExecCmdService execCmdService = containerserverServiceFactory.getExecCmdService();
        CommandResult cmdResult = execCmdService.executeCommand(macAddress, scriptName);
        GatewayClientResponse response = new GatewayClientResponse();
        if(cmdResult == null) {
            response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;
            return response;
        }
        response.status = GatewayClientResponse.GatewayClientResponseStatus.OK;
        response.statusCode = cmdResult.getStatusCode();
        response.body = cmdResult.getOutput();
        return response;
    }

    @Override
    @Transactional
    public void updateGatewayClientStatus(String mac, boolean connected) {
        log.trace("start updateGatewayClientStatus(mac=" + mac + ", connected=" + connected + ")");
        GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
        GatewayClientSessionEntity session = gatewayClientSessionDAO.findGatewayClientSessionByMacAddress(mac);
        if (connected) {
            GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(mac);
            if (gatewayDevice == null) {
                log.debug("Not found gateway device with mac=" + mac + ".");
                return;
            }
            // The old session is removed before the new one is saved, so at most one session per
            // MAC is created through this method.
            if (session != null) {
                gatewayClientSessionDAO.removeGatewayClientSession(session.getGatewayClientSessionId());
            }
            session = new GatewayClientSessionEntity(gatewayDevice);
            gatewayClientSessionDAO.saveGatewayClientSession(session);
            if (client != null) {
                client.setBuildNo(gatewayDevice.getBuildNo());
                client.setVersion(gatewayDevice.getVersionMajor() + "." + gatewayDevice.getVersionMinor());
                client.setConnectedDate(gatewayDevice.getConnectedDate());
            }
        }
        else {
            if (client != null) {
                client.setDisconnectedDate(systemSupport.getCurrentDate());
            }
            if (session != null) {
                gatewayClientSessionDAO.removeGatewayClientSession(session.getGatewayClientSessionId());
            }
        }
        if (client != null) {
            if (gatewayClientDAO.updateGatewayClient(client) == null) {
                log.warn("Failed to update version and build number for gateway client with gatewayclientId=" + client.getGatewayClientId() + ".");
            }
        }
    }
    
    @Override
    @Transactional
    public void updateGatewayClientSessionsLastAlive() {
        log.trace("start updateGatewayClientSessionsLastAlive()");
        List<GatewayClientSessionEntity> sessions = gatewayClientSessionDAO.getGatewayClientSessions();
        if (sessions == null) {
            return;
        }
        for (GatewayClientSessionEntity session : sessions) {
            GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(session.getMac());
            if (gatewayDevice != null) {
                session.setLastAlive(new Date(gatewayDevice.getLastAlive()));
                gatewayClientSessionDAO.updateGatewayClientSession(session);
            }    
        }
    }
    
    @Override
    @Transactional
    public void clearGatewayClientSesion() {
        gatewayClientSessionDAO.clearGatewayClientSesionWithTransaction();
    }
    
    @Override
    @Transactional
	public void processLogs(String mac, List<Debuglog> debuglogs) {
        log.trace("start receivedLogs(mac=" + mac + ", logs=" + Utils.getSize(debuglogs));
        if (Utils.isBlank(mac)) {
            log.debug("Received mac address is null or empty.");
            return;
        }
        if (debuglogs == null || debuglogs.isEmpty()) {
            log.debug("Received log from gatewayclient with mac address '" + mac + "' is null or is empty.");
            return;
        }
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByMacAddress(mac);
        if (gatewayClient == null) {
            log.debug("Received logs for unregistered or deleted gateway client.");
            return;
        }
        for (Debuglog debuglog : debuglogs) {
            DebuglogEntity debuglogEntity = createEntity(gatewayClient, debuglog);
            if (debuglogDAO.createDebuglogWithTransaction(debuglogEntity) == null) {
                log.warn("Debuglog " + debuglogEntity + " was not saved.");
            }
        }
    }
    
    /**
     * MAC and username come from the stored client, not from the incoming log. The timestamp is
     * combined from its seconds and microseconds parts by Utils.buildDate, and the level is kept
     * as the LogLevel name or null.
     */
    private DebuglogEntity createEntity(GatewayClientEntity gatewayClient, Debuglog debuglog) {
        DebuglogEntity entity = new DebuglogEntity();
        entity.setLoggerName(debuglog.getLoggerName());
        LogLevel logLevel = parseLogLevel(debuglog.getLogLevel());
        entity.setLogLevel(logLevel == null ? null : logLevel.name());
        entity.setNdc(debuglog.getNdc());
        entity.setMessage(debuglog.getMessage());
        entity.setThread(debuglog.getThread());
        entity.setTimestamp(Utils.buildDate(debuglog.getTimestampSec(), debuglog.getTimestampUSec()));
        entity.setFile(debuglog.getFile());
        entity.setLine(debuglog.getLine());
        entity.setMac(gatewayClient.getMac());
        entity.setUsername(gatewayClient.getUser().getUsername());
        return entity;
    }
    
    /**
     * Accepts only the exact multiples of 100 from 0 to 1000. For example 300 gives ERROR and 800
     * gives TRACE, while 350 or -1 logs a warning and returns null. A null input returns null
     * without a warning.
     */
    private LogLevel parseLogLevel(Integer value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case 0:
                return LogLevel.FATAL;
            case 100:
                return LogLevel.ALERT;
            case 200:
                return LogLevel.CRIT;
            case 300:
                return LogLevel.ERROR;
            case 400:
                return LogLevel.WARN;
            case 500:
                return LogLevel.NOTICE;
            case 600:
                return LogLevel.INFO;
            case 700:
                return LogLevel.DEBUG;
            case 800:
                return LogLevel.TRACE;
            case 900:
                return LogLevel.NOTSET;
            case 1000:
                return LogLevel.UNKNOWN;
            default:
                log.warn("Unknown log level: " + value + ".");
                return null;
        }
    }
    
    /**
     * Only used to turn numeric levels into the stored level name.
     */
    private enum LogLevel {
        FATAL, ALERT, CRIT, ERROR, WARN, NOTICE, INFO, DEBUG, 
        TRACE, NOTSET, UNKNOWN
    }

    @Override
    @Transactional
    public ConfigureLoggerStatus configureLogs(Integer gcId, String logsConfiguration) throws InvalidSessionException {
        log.debug("configureLogs(gcId=" + gcId + ", logsConfiguration=" + logsConfiguration + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        if (gcId == null) {
            return ConfigureLoggerStatus.FAILED_INVALIDID;
        }
        GatewayClientEntity gatewayClient = gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(gcId);
        if (gatewayClient == null) {
            return ConfigureLoggerStatus.FAILED_GCNOTFOUND;
        }
        // Connection is checked by serial number; for clients created by activeteGatewaClient that
        // equals the MAC used as device id.
        if (!isGatewayClientConnected(gatewayClient.getSerialNumber())) {
            return ConfigureLoggerStatus.FAILED_GCNOTCONNECTED;
        }
        ConfigureGCLogsService configureGCLogsService = containerserverServiceFactory.getConfigureGCLogsService();
        LoggerConfigurationStatus status = configureGCLogsService.configureLogs(gatewayClient.getSerialNumber(), logsConfiguration);
        log.debug("status: " + status);
        if (status == null) {
            return ConfigureLoggerStatus.ERROR;
        }
        if (status == LoggerConfigurationStatus.SUCCESS) {
            gatewayClient.setLogConf(logsConfiguration);
            gatewayClientDAO.updateGatewayClient(gatewayClient);
            return ConfigureLoggerStatus.SUCCESS;
        }
        if (status == LoggerConfigurationStatus.FAILED_NOANSWER) {
            return ConfigureLoggerStatus.FAILED_NOANSWER;
        }
        return ConfigureLoggerStatus.ERROR;
    }

    @Override
    public Boolean isGatewayClientConnected(String serialNumber) {
        return gatewayDeviceConnection.findById(serialNumber) == null ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public Map<String, Integer> getGCSummary() throws InvalidSessionException {
        log.debug("start getGCSummary()");
        authUtils.ensureHasRole(Role.ADMIN);
        Map<String, Integer> summary = gatewayClientDAO.countGatewayClientsForEachVersion();
        log.debug("end getGCSummary(): " + (summary == null ? "null" : summary.toString()));
        return summary;
    }

    @Override
    public List<GcMacId> getGatewayClientsByVerion(String version) throws InvalidSessionException {
        log.debug("start getGatewayClientsByVerion(version=" + version + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        List<GcMacId> gcs = gatewayClientDAO.getGatewayClientsForVersion(version);
        log.debug("end getGatewayClientsByVerion(): " + (gcs == null ? "null" : gcs.toString()));
        return gcs;
    }

    @Override
    public Integer updateGatewayClients(String version, Integer count) throws InvalidSessionException {
        log.debug("start updateGatewayClients(version=" + version + ", count=" + count + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        Version ver = parseVersion(version);
        if (ver == null) {
            log.warn("Unexpected version form: " + version + ".");
            return null;
        }
        List<GatewayClientEntity> clients = gatewayClientDAO.getGatewayClients(ver.version, ver.buildNo, count);
        int updatedClientsCount = 0;
        for (GatewayClientEntity client : clients) {
            log.info("Updating gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
            GatewayClientResponse resetResponse = forceUpgrade(client.getMac());
            if (resetResponse.status == GatewayClientResponse.GatewayClientResponseStatus.OK) {
                updatedClientsCount ++;
            }
        }
        return updatedClientsCount;
    }

    @Override
    public GatewayClientResponse upgradeGatewayClient(String mac) throws InvalidSessionException {
        log.debug("start upgradeGatewayClient(mac=" + mac + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        GatewayClientResponse response = forceUpgrade(mac);
        log.debug("exit upgradeGatewayClient(mac=" + mac + ") response = " + response.toString());
        return response;
    }
    
    /**
     * Splits on the first "(" and first ")". For example "2.5 (130)" gives version "2.5" and
     * buildNo 130, and "null (null)" gives both null. Text after ")" is ignored, and a missing
     * parenthesis gives null. A build part that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    private Version parseVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return null;
        }
        int openParenthesisPos = version.indexOf("(");
        int closeParenthesisPos = version.indexOf(")");
        
        if (openParenthesisPos == -1 || closeParenthesisPos == -1) {
            return null;
        }
        Version ver = new Version();
        String rawVersion = version.substring(0,openParenthesisPos).trim(); 
        ver.version = rawVersion.equals("null") ? null :rawVersion;
        String rawBuildNo = version.substring(openParenthesisPos + 1, closeParenthesisPos);
        ver.buildNo = rawBuildNo.equals("null") ? null : Integer.parseInt(rawBuildNo);
        return ver;
    }
    
    /**
     * Holds the two parsed parts; version is trimmed and buildNo is not, so "2.5 ( 130)" fails in
     * parseInt.
     */
    private class Version {
        private String version;
        private Integer buildNo;
    }
    
	@Override
	public boolean forceRebootIfRequired(String mac) {
		log.debug("start forceRebootIfRequired(mac=" + mac + ")");
		GatewayDevice device = gatewayDeviceConnection.findById(mac);
		GatewayClientEntity gc = gatewayClientDAO.findGatewayClientByMacAddress(mac);
		if (gc == null) {
			return false;
		}
		// The device version is read only inside this branch, so the live device record is used
		// only when a reboot is actually pending.
		if (gc.isForceReboot()) {
			log.info("Rebooting gateway client with mac = " + mac + " (force reboot)");
			CommandResult result = null;
			ExecCmdService execCmdService = containerserverServiceFactory.getExecCmdService();
			if (Utils.isAtMinimalVersion(device.getVersionMajor() + "." + device.getVersionMinor(), getUsesScriptsDirectoryMinimalVersion())) {
				log.debug("Executing scripts/reboot.sh on gdclient");
				result = execCmdService.executeCommand(gc.getSerialNumber(), "reboot.sh");
			} else {
				log.debug("Executing (old) reboot on gdclient");
				result = execCmdService.executeCommand(gc.getSerialNumber(), "reboot &");
			}
			if (result != null && result.getStatusCode() == 0) {
				log.info("Reboot of gateway client " + mac + " successful");
				// The entity is read again before clearing the flag, and the change is written
				// through the DAO's own transactional update.
				gc = gatewayClientDAO.findGatewayClientByMacAddress(mac);
				gc.setForceReboot(false);
				gatewayClientDAO.updateGatewayClientWithTransaction(gc);
                return true;
			} else {
				log.info("Reboot of gateway client " + mac + " failed, will try next time");
			}
		}
	return false;	
	}
	
	/**
	 * Reads the parameter that decides which reboot command forceRebootIfRequired sends.
	 */
	public String getUsesScriptsDirectoryMinimalVersion() {
		return parameterService.getParameterValue(ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
	}
	
	/**
	 * Reads the parameter that forceUpgradeIfRequired compares client versions against; it may be
	 * null, which disables the force-reboot marking.
	 */
	public String getForceRebootMaxVersion() {
		return parameterService.getParameterValue(ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT);
	}
	
	@Override
	public void forceUpgradeIfRequired(String mac) {
		log.debug("start forceUpgradeIfRequired(mac=" + mac + ")");
		GatewayDevice device = gatewayDeviceConnection.findById(mac);
		GatewayClientEntity gc = gatewayClientDAO.findGatewayClientByMacAddress(mac);
		if (device == null || gc == null) {
			return;
		}
		GatewayClientVersionEntity gatewayClientVersion = gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac);
		if (gatewayClientVersion == null) {
			return;
		}
		String gcVersion = device.getVersionMajor() + "." + device.getVersionMinor();
		String minVersion = gatewayClientVersion.getMinVersion();
		if (!Utils.isAtMinimalVersion(gcVersion, minVersion)) {
			log.info("GatewayClient " + mac + " version (" + gcVersion
					+ ") is lower than required (" + minVersion + ") - upgrading...");
			String forceRebootMaxVersion = getForceRebootMaxVersion();
			// The flag is set when the client version is below the configured maximum or equal to
			// it as a string. For example, with a maximum of "2.3", client "2.1" or "2.3" is
			// flagged and "2.4" is not. The flag is written before doForceUpgrade so it is stored
			// even if the upgrade request fails.
			if (forceRebootMaxVersion != null
					&& (!Utils.isAtMinimalVersion(gcVersion, forceRebootMaxVersion)
							|| gcVersion.equals(forceRebootMaxVersion))
								) {
				log.info("GatewayClient with mac = " + mac + "and version = " + gcVersion
						+ " will be rebooted after connect");
				gc.setForceReboot(true);
				gatewayClientDAO.updateGatewayClientWithTransaction(gc);
			}
			doForceUpgrade(mac);
		}		
	}
	
	@Override
	public boolean showActivationCode(String clientPublicIpAddress) throws InvalidSessionException {
		log.debug("showing activation code on devices with public IP: " + clientPublicIpAddress);
		authUtils.ensureLoggedIn();
		List<GatewayDevice> devices = gatewayDeviceConnection.getDevicesWithPublicIp(clientPublicIpAddress);
		if (devices == null || devices.isEmpty()) {
			log.debug("can't find any GCs behind " + clientPublicIpAddress);
			return false;
		}

		ExecCmdService execCmdService = containerserverServiceFactory.getExecCmdService();
		boolean commandSent = false;
		for (GatewayDevice device : devices) {
			if (!device.isStargate()) {
				continue;
			}
			// do not show activation code if device is already registered
			if (gatewayClientDAO.findGatewayClientByMacAddress(device.getMac()) != null) {
				continue;
			}
			CommandResult cmdResult = execCmdService.executeCommand(device.getMac(),
					getShowActivationCodeCommand(device.getMac()));
			if (cmdResult == null || cmdResult.getStatusCode() != 0) {
				log.warn("cannot show activation code on device " + device.getMac());
				continue;
			}
			log.debug("command successfully sent to device " + device.getMac());
			commandSent = true;
		}
		return commandSent;
	}
	
	/**
	 * Builds "<command name> <activation code>", taking the name from the parameter service and
	 * the code from activationCodeHandler for that MAC.
	 */
	private String getShowActivationCodeCommand(String mac) {
		return getShowActivationCodeCommandName() + " " + activationCodeHandler.getActivationCode(mac);
	}
	
	private String getShowActivationCodeCommandName() {
		return parameterService.getParameterValue(ParameterCode.SHOW_ACTIVATION_CODE_COMMAND_NAME);
	}
	
	/**
	 * Each send or sendPost goes through this method, so the TCP_PROXY setting is applied on every
	 * request.
	 */
	private HTTPClientService getHttpClientService() {
		HTTPClientService service = containerserverServiceFactory.getHttpClientService();
		service.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		return service;
	}
	
	@Override
	@Transactional
	public void setUpUpnpForwarding(String mac, Integer upnpPort) {
		log.trace("start setUpUpnpForwarding(mac=" + mac + ", upnpPort=" + upnpPort + ")");
		GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
		if (client == null) {
			log.debug("Gateway client with mac=" + mac + " is not registered.");
			return;
		}
		UpnpForwardingService service = containerserverServiceFactory.getUpnpForwardingService();
		SetUpUpnpForwardingResult result = service.setUpUpnpForwarding(mac,
				upnpPort == null ? client.getUpnpPort() : upnpPort);
		if (result == null) {
			log.warn("Failed to set up upnp forwarding.");
			return;
		}
		forwardUpnpStatus(mac, result.getState(), result.getUpnpPort(), result.getStatusCode(), result.getReason(),
				result.getPublicIp());
	}
	
	@Override
	@Transactional
	public void forwardUpnpStatus(String mac, UpnpForwardingState state, Integer upnpPort, Integer statusCode,
			String reason,
			String publicIp) {
		log.trace("start forwardUpnpStatus(mac=" + mac + " state=" + state + "upnpPort=" + upnpPort + ", statusCode="
				+ statusCode + ", reason=" + reason + ", publicIp=" + publicIp + ")");
		GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
		if (client == null) {
			log.warn("Not found gateway client for mac=" + mac + ".");
			return;
		}
		if (state == UpnpForwardingState.Works) {
            boolean isEnabled = parameterService.getBoolParameterValue(ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS);
            if(isEnabled) {
                log.debug("start upnp address dns");

                if (client.getDomainRecordId() == null) {
                    log.debug("Not found domain record id. New domain record will be registred.");
                    registerDomain(client, publicIp, false);
                } else {
                    log.debug("Found domain record id: " + client.getDomainRecordId() + ".");
                    Record record = dnsimpleGate.getRecord(client.getDomainRecordId());
                    if (record == null) {
                        log.warn("Not found domain record for recordId=" + client.getDomainRecordId() + ". New domain record will be registred.");
                        deleteDomainRecord(client, false);
                        registerDomain(client, publicIp, false);
                    } else {
                        log.debug("Found record with recordId=" + client.getDomainRecordId() + ".");
                        // publicIp is dereferenced here, so it must be non-null whenever a stored
                        // record exists in the Works branch.
                        if (!publicIp.equals(record.getContent())) {
                            deleteDomainRecord(client, false);
                            registerDomain(client, publicIp, false);
                        }
                    }
                }
            } else {
                log.debug("upnp address dns is disabled");
            }
		}
		// These fields are written even when the state is not Works, so a failure report
		// overwrites the previously stored port and reason.
		client.setUpnpPort(upnpPort);
		client.setUpnpReason(reason);
		gatewayClientDAO.store(client);
		registerEventlog(mac, publicIp, state, reason, upnpPort);
	}
	
	/**
	 * The event status is "OK" only for Works and "FAILED" for any other state. The detail reads
	 * "reason: port", e.g. "timeout: 5000". upnpPort must be non-null, since intValue() is called
	 * on it.
	 */
	private void registerEventlog(String mac, String publicIp, UpnpForwardingState state, String reason, Integer upnpPort) {
		eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp,
				state == UpnpForwardingState.Works ?
						"OK" :
						"FAILED",
				reason + ": " + upnpPort.intValue());
	}

	/**
	 * Creates a provider record under a fresh generated name and returns false when creation
	 * fails, leaving the entity unchanged. On success it stores the full address and record id in
	 * either the local or the public fields, then pushes the mapping to connector's /rest/dns. The
	 * entity changes are persisted by the caller's store call.
	 */
	private boolean registerDomain(GatewayClientEntity client, String ipAddress, boolean local) {
		String upnpAddressName = generateUpnpAdressName(client.getMac());
		Record record = dnsimpleGate.createRecord(upnpAddressName, ipAddress);
		if (record == null) {
			return false;
		}
		String addressDns = dnsimpleGate.getAddress(upnpAddressName);
		if (local) {
            client.setLocalAddressDns(addressDns);
            client.setLocalDomainRecordId(record.getId());
        } else {
            client.setUpnpAddress(addressDns);
            client.setDomainRecordId(record.getId());
            
        }
        updateDnsRecord(addressDns, client.getMac(), local ? AddressType.LOCAL : AddressType.PUBLIC);		
		return true;
	}
	
	/**
	 * The name is the 32-character MD5 hex of "<mac>_<current millis>", so each registration for
	 * the same MAC gets a different name.
	 */
	private String generateUpnpAdressName(String mac) {
		return DigestUtils.md5Hex(mac + "_" + systemSupport.currentTimeMillis());
	}
	
	/**
	 * Deletes the local or public provider record and, only on success, removes the matching
	 * address through connector. The entity's record id and address fields are not cleared here;
	 * callers overwrite them right after through registerDomain.
	 */
	private void deleteDomainRecord(GatewayClientEntity client, boolean local) {
		Integer recordId = getRecordId(client, local);
		if (dnsimpleGate.deleteRecord(recordId)) {
            removeDnsRecord(getDomain(client, local));
		} else {
			log.debug("Failed to delete domain record with recordId=" + recordId + ". This domain record with recordId="
					+ recordId + " shall be removed manually!.");
		}
	}
	
    private Integer getRecordId(GatewayClientEntity client, boolean local) {
        return local ? client.getLocalDomainRecordId() : client.getDomainRecordId();
    }
    
    private String getDomain(GatewayClientEntity client, boolean local) {
        return local ? client.getLocalAddressDns() : client.getUpnpAddress();
    }
    
    @Override
    @Transactional
    public void setUpLocalIpDomain(String mac, String localIpAddress) {
        log.trace("start setUpLocalIpDomain (mac=" + mac + "," + "localIpAddress=" + localIpAddress +")");
        GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
        if (client == null) {
            log.debug("setUpLocalIpDomain: GatewayClient not in database yet.");
            return;
        }
        boolean isEnabled = parameterService.getBoolParameterValue(ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS);
        if(isEnabled) {
            log.debug("start local domain address dns");
            if (client.getLocalDomainRecordId() == null) {
                log.debug("Not found domain record id. New domain record will be registred.");
                registerDomain(client, localIpAddress, true);
            } else {
                log.debug("Found domain record id: " + client.getLocalDomainRecordId() + ".");
                Record record = dnsimpleGate.getRecord(client.getLocalDomainRecordId());
                if (record == null) {
                    log.warn("Not found local domain record for recordId=" + client.getLocalDomainRecordId() + ". New domain record will be registred.");
                    deleteDomainRecord(client, true);
                    registerDomain(client, localIpAddress, true);
                } else {
                    log.debug("Found record with recordId=" + client.getLocalDomainRecordId() + ".");
                    // localIpAddress must be non-null here when a stored record is found.
                    if (!localIpAddress.equals(record.getContent())) {
                        deleteDomainRecord(client, true);
                        registerDomain(client, localIpAddress, true);
                    } else {
                        updateDnsRecord(client.getLocalAddressDns(), mac, AddressType.LOCAL);
                    }
                }
            }
        } else {
            log.debug("local address dns is disabled");
        }
        gatewayClientDAO.store(client);
    }

    @Override
    public boolean isRegistered(String mac) {
        log.trace("start isRegistered(mac=" + mac + ")");
        GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
        return client != null;
    }

    @Override
    public boolean updateDnsRecord(String domain, String mac, AddressType type) {
        log.trace("start updateDnsRecord(domain=" + domain + ", mac=" + mac + ", type="+type+")");
        throwIfBlank(domain, new IllegalArgumentException("domain is blank"));
        throwIfBlank(mac, new IllegalArgumentException("mac is blank"));
        throwIfNull(type, new NullPointerException("type"));
        
        try {
            HttpEntity entity = createDomainNameEntity(domain, mac, type);
            AddDomainNameResponse response = (AddDomainNameResponse)
                    connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class);
            if (response == null) {
                log.warn("Failed to update dns record for domain=" + domain + ", mac=" + mac + ", type=" + type +"; cause: response null");
                return false;
            } else if (response.getStatus() == Response.Status.SUCCESS){
                return true;
            } else {
                log.warn("Failed to update dns record for domain=" + domain + ", mac=" + mac + ", type=" + type + "; cause: " + response.getErrorCode());
                return false;
            }
        } catch (UnsupportedEncodingException ex) {
            log.warn("Failed to update dns record for domain=" + domain + ", mac=" + mac + ", type=" + type + "; cause: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            return false;
        }
    }
    
    /**
     * Utils.createEntity serialises the DomainName, and the content type is then forced to
     * application/json.
     */
    private HttpEntity createDomainNameEntity(String domain, String mac, AddressType type) throws UnsupportedEncodingException {
        DomainName domainName = new DomainName(domain, mac, type);
        
        StringEntity entity = Utils.createEntity(domainName);
        entity.setContentType("application/json");
        return entity;
    }
    
    @Override
    public boolean removeDnsRecord(String domain) {
        log.trace("start removeDnsRecord(domain=" + domain + ")");
        throwIfBlank(domain, new IllegalArgumentException("domain is blank"));
        String path = new StringBuilder("/rest/dns/").append(domain).toString();
        RemoveDomainNameResponse response = (RemoveDomainNameResponse) connector.delete(null, path, null, RemoveDomainNameResponse.class);
        if (response == null) {
            log.warn("Failed to remove dns record for domain=" + domain + "; cause: response null");
            return false;
        }
        if (response.getStatus() != Response.Status.SUCCESS) {
            log.warn("Failed to remove dns record for domain=" + domain + "; cause: " + response.getErrorCode());
            return false;
        }
        return true;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean notifyCommServerAboutUpnpDomainAddress(String mac, String publicIp) {
        log.trace("start notifyCommServerAboutUpnpDomainAddress(mac=" + mac + ", publicIp=" + publicIp + ")");
        throwIfBlank(mac, new IllegalArgumentException("mac is blank"));
        throwIfBlank(publicIp, new IllegalArgumentException("publicIp is blank"));
        GatewayClientEntity client = gatewayClientDAO.findGatewayClientByMacAddress(mac);
        if (client == null || client.getDeleted()) {
            log.debug("Not found gateway client with mac=" + mac + ".");
            return false;
        }
        return Utils.isBlank(client.getUpnpAddress()) ? false : updateDnsRecord(client.getUpnpAddress(), mac, AddressType.PUBLIC);
    }

}

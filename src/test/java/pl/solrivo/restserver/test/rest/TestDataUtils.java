/*
 * Builds the fixed sample objects that service unit tests feed to mocks and compare against: debug
 * logs, a user with a product, a gateway client, device descriptions, a camera with sixteen
 * parameters, and an event. Each comes as a database entity and, for the gateway client, device
 * description and camera, also as the matching shared-model DTO. Every builder makes new objects
 * on each call, so a test may change what it gets without touching other tests. Entity and DTO
 * builders set matching values by hand, so a change on one side must be mirrored on the other for
 * comparisons to hold.
 */
package pl.solrivo.restserver.test.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pl.solrivo.hm.WebViewer.shared.model.DeviceDesc;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.impl.Debuglog;

/**
 * Test data: one user (id 1, "test") with the product "DefaultName", its gateway client (id 1, 00:1A:B6:00:0B:B5)
 * and its Vivotek camera (id 1, 00:02:D1:06:CD:80), as entities and as the DTOs the services make of them.
 */
public class TestDataUtils {

	/**
	 * Shared by the entity and DTO builders, so the MAC on both sides of a comparison is the same
	 * string.
	 */
	public static final String GATEWAY_CLIENT_MAC = "00:1A:B6:00:0B:B5";
	public static final String LAN_DEVICE_MAC = "00:02:D1:06:CD:80";

	/**
	 * A new Date is built per call. Date is mutable, so one shared instance would let one test's
	 * change leak into others.
	 */
	private static Date activationDate() {
		return Utils.constructDate(2011, 3, 24, 8, 12, 15);
	}

	/** The parameters of the camera (id 1): name, value, remote value; their ids are 1, 2, ... */
	private static final String[][] LAN_DEVICE_PARAMS = {
		{"viewer_user", "viewer", "viewer"},
		{"viewer_pass", "NgbE78eBUB", "NgbE78eBUB"},
		{"system_ledoff", "OFF", "OFF"},
		{"privacy_button", "ON", "ON"},
		{"motion_detection", "OFF", "OFF"},
		{"alarm_limit", "15", "15"},
		{"record_video", "OFF", "OFF"},
		{"video_recording_duration", "30", "30"},
		{"email_notification_0", "q1@mail.com", "q1@mail.com"},
		{"email_notification_1", "q2@mail.com", "q2@mail.com"},
		{"path", "video2.mjpg", null},
		{"path_low", "video.mjpg", null},
		{"snapshot_path", "video2.mjpg", null},
		{"snapshot_path_low", "video.mjpg", null},
		{"resolution", "640x480", null},
		{"resolution_low", "320x240", null}};

	// debug logs

	public static Debuglog createDebuglog(String file, Integer line, String loggerName, Integer logLevel, String message,
			String ndc, String thread, long timestampSec, long timestampUSec) {
		// Counterpart of createDebuglogEntity in the form the service receives. Here the level is
		// an Integer where the entity has a String, and the time comes as two longs rather than a
		// Date.
		Debuglog debuglog = new Debuglog();
		debuglog.setFile(file);
		debuglog.setLine(line);
		debuglog.setLoggerName(loggerName);
		debuglog.setLogLevel(logLevel);
		debuglog.setMessage(message);
		debuglog.setNdc(ndc);
		debuglog.setThread(thread);
		debuglog.setTimestampSec(timestampSec);
		debuglog.setTimestampUSec(timestampUSec);
		return debuglog;
	}

	public static DebuglogEntity createDebuglogEntity(String file, Integer line, String loggerName, String logLevel,
			String message, String ndc, String thread, Date timestamp, Integer debuglogId, String username, String mac) {
		// The id is set here, but Utils.verifyDebullogEnity ignores it, so the value does not
		// matter for entities compared that way.
		DebuglogEntity entity = new DebuglogEntity();
		entity.setDebuglogId(debuglogId);
		entity.setFile(file);
		entity.setLine(line);
		entity.setLoggerName(loggerName);
		entity.setLogLevel(logLevel);
		entity.setMessage(message);
		entity.setNdc(ndc);
		entity.setThread(thread);
		entity.setTimestamp(timestamp);
		entity.setUsername(username);
		entity.setMac(mac);
		return entity;
	}

	// users and products

	public static UserEntity prepareUserEntity() {
		UserEntity user = new UserEntity();
		// The user gets id 1, and a new product named DefaultName, also with id 1, is attached
		// below.
		user.setId(1);
		user.setUsername("test");
		user.setPassword("test5A");
		user.setPasswordSalt("salt");
		user.setEmail("test@test.pl");
		user.setFirstname("Test");
		user.setLastname("User");
		user.setAddress("");
		user.setTown("");
		user.setZipCode("");
		user.setCountry("");
		user.setLanguage("en");
		user.setMailing(false);
		user.setAddedDate(activationDate());
		user.setDeleted(0);
		user.setProduct(prepareProductEntity("DefaultName"));
		return user;
	}

	public static ProductEntity prepareProductEntity(String name) {
		ProductEntity product = new ProductEntity();
		// The id is 1 whatever the name, and the name doubles as the code. Features start as an
		// empty set rather than null, so callers can iterate them.
		product.setProductId(1);
		product.setName(name);
		product.setCode(name);
		product.setProductfeatures(new HashSet<>());
		return product;
	}

	public static DeviceProduct prepareProduct(String name) {
		DeviceProduct product = new DeviceProduct();
		product.setProductId(1);
		product.setName(name);
		product.setCode(name);
		// The DTO keeps features in a map where the entity uses a set; it also starts empty.
		product.setFeatures(new HashMap<>());
		return product;
	}

	// gateway clients

	public static GatewayClientEntity prepareGatewaClientEntity() {
		// The one MAC doubles as serial number and name, and the gateway client is not deleted.
		return prepareGatewaClientEntity(1, GATEWAY_CLIENT_MAC, GATEWAY_CLIENT_MAC, GATEWAY_CLIENT_MAC, activationDate(), false);
	}

	public static GatewayClientEntity prepareGatewaClientEntity(Integer gatewayClientId, String mac, String serialNumber,
			String name, Date activationDate, Boolean deleted) {
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setGatewayClientId(gatewayClientId);
		gatewayClient.setMac(mac);
		gatewayClient.setSerialNumber(serialNumber);
		gatewayClient.setName(name);
		gatewayClient.setActivationDate(activationDate);
		gatewayClient.setDeleted(deleted);
		return gatewayClient;
	}

	/**
	 * The DTO of prepareGatewaClientEntity() while the gateway client is not connected.
	 */
	public static GatewayClient prepareGatewaClient() {
		return prepareGatewaClient(1, GATEWAY_CLIENT_MAC, GATEWAY_CLIENT_MAC, GATEWAY_CLIENT_MAC, activationDate(), false);
	}

	public static GatewayClient prepareGatewaClient(Integer gatewayClientId, String mac, String serialNumber, String name,
			Date activationDate, Boolean deleted) {
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setGatewayClientId(gatewayClientId);
		gatewayClient.setMac(mac);
		gatewayClient.setSerialNumber(serialNumber);
		gatewayClient.setName(name);
		gatewayClient.setActivationDate(activationDate);
		gatewayClient.setDeleted(deleted);
		// The status is always DISCONNECTED here; a test that needs another status must change it
		// on the returned object.
		gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		return gatewayClient;
	}

	// device descriptions

	public static DeviceDescEntity prepareDeviceDescEntity() {
		DeviceDescEntity deviceDesc = new DeviceDescEntity();
		deviceDesc.setDeviceDescId(1);
		deviceDesc.setClassDevice("camera");
		deviceDesc.setMake("Vivotek");
		deviceDesc.setModel("TC5633");
		deviceDesc.setDriverclass("CameraVivotekGeneric");
		return deviceDesc;
	}

	public static DeviceDesc prepareDeviceDesc() {
		// Unlike the entity, the DTO gets no make or model, only the id, the class and the driver
		// class.
		DeviceDesc deviceDesc = new DeviceDesc();
		deviceDesc.setDeviceDescId(1);
		deviceDesc.setClassDevice("camera");
		deviceDesc.setDriverclass("CameraVivotekGeneric");
		return deviceDesc;
	}

	private static DeviceDescEntity prepareBrickcomDeviceDescEntity() {
		DeviceDescEntity deviceDesc = new DeviceDescEntity();
		// Id 2 keeps this description apart from the default one, which has id 1.
		deviceDesc.setDeviceDescId(2);
		deviceDesc.setClassDevice("camera");
		deviceDesc.setMake("Brickcom");
		deviceDesc.setModel("WCB-100Ap");
		deviceDesc.setDriverclass("CameraBrickcomGeneric");
		return deviceDesc;
	}

	// LAN devices

	/**
	 * The camera with id 1, with (or without) its gateway client, device description and owner.
	 */
	public static LanDeviceEntity prepareLanDeviceEntity(boolean withGatewayClient, boolean withDeviceDesc, boolean withUser) {
		LanDeviceEntity device = new LanDeviceEntity();
		device.setLanDeviceId(1);
		device.setName("TC5633-TCSW-0100h");
		device.setDescription("Vivotek camea in office");
		device.setLocation("Room No. 106");
		device.setAddedDate(activationDate());
		device.setMac(LAN_DEVICE_MAC);
		device.setIpAddress("192.168.21.138");
		device.setPort(80);
		device.setUsername("root");
		device.setPass("rootPass");
		device.setVersion("TC5633-TCSW-0100h");
		device.setDeleted(false);
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		// A mutable list, so tests and Utils.addDeviceParam can append to it.
		device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		// Parameter ids run from 1 in table order: the first entry gets id 1 and the sixteenth id
		// 16. Utils.sameParams compares by position, so the order of the table is part of the
		// expected value.
		for (int i = 0; i < LAN_DEVICE_PARAMS.length; i++) {
			device.getLanDeviceParams().add(prepareLanDeviceParamEntity(i + 1, LAN_DEVICE_PARAMS[i][0],
					LAN_DEVICE_PARAMS[i][1], LAN_DEVICE_PARAMS[i][2]));
		}
		// Each linked object is built new per call, so two devices from here never share a gateway
		// client, description or user instance.
		if (withGatewayClient) {
			device.setGatewayClient(prepareGatewaClientEntity());
		}
		if (withDeviceDesc) {
			device.setDeviceDesc(prepareDeviceDescEntity());
		}
		if (withUser) {
			device.setUser(prepareUserEntity());
		}
		return device;
	}

	/**
	 * A Brickcom camera (id 1) like prepareLanDeviceEntity.
	 */
	public static LanDeviceEntity prepareBrickcomLanDeviceEntity(boolean withGatewayClient, boolean withDeviceDesc,
			boolean withUser) {
		// The base camera is built without a description so the other description can be attached
		// below. Its id, IP address, port, location and parameter list are kept unchanged.
		LanDeviceEntity device = prepareLanDeviceEntity(withGatewayClient, false, withUser);
		device.setName("WCB-100Ap");
		device.setDescription("Brickcom camera in office");
		device.setMac("00:1A:07:01:6E:3B");
		device.setVersion("WCB-100Ap-v3.0.6.4");
		device.setUsername("admin");
		device.setPass("adminPass");
		if (withDeviceDesc) {
			device.setDeviceDesc(prepareBrickcomDeviceDescEntity());
		}
		return device;
	}

	/**
	 * The DTO of prepareLanDeviceEntity(withGatewayClient, withDeviceDesc, ...) as the services return it
	 * (gateway client not connected).
	 * 
	 * @param withParams the parameters of the camera are set
	 * @param recording whether the device is recording
	 */
	public static LanDevice prepareLanDevice(boolean withGatewayClient, boolean withDeviceDesc, boolean withParams,
			boolean recording) {
		// Mirrors prepareLanDeviceEntity field by field, but the entity's setUsername value goes
		// to setUser here, and there is no owner flag.
		LanDevice device = new LanDevice();
		device.setLanDeviceId(1);
		device.setName("TC5633-TCSW-0100h");
		device.setDescription("Vivotek camea in office");
		device.setLocation("Room No. 106");
		device.setAddedDate(activationDate());
		device.setMac(LAN_DEVICE_MAC);
		device.setIpAddress("192.168.21.138");
		device.setPort(80);
		device.setUser("root");
		device.setPass("rootPass");
		device.setVersion("TC5633-TCSW-0100h");
		device.setDeleted(false);
		device.setRecording(recording);
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		if (withGatewayClient) {
			// The gateway client here is the DISCONNECTED DTO.
			device.setGatewayClient(prepareGatewaClient());
		}
		if (withDeviceDesc) {
			device.setDeviceDesc(prepareDeviceDesc());
		}
		// Parameters are added without ids. Without withParams the list is left as the DTO's
		// default.
		if (withParams) {
			device.setLanDeviceParams(new ArrayList<LanDeviceParam>());
			for (String[] param : LAN_DEVICE_PARAMS) {
				device.getLanDeviceParams().add(new LanDeviceParam(param[0], param[1], param[2]));
			}
		}
		return device;
	}

	public static LanDeviceParamEntity prepareLanDeviceParamEntity(Integer lanDeviceParamId, String name, String value,
			String remoteValue) {
		return new LanDeviceParamEntity(lanDeviceParamId, name, value, remoteValue);
	}

	// events

	/**
	 * Event 1 of the camera, a motion on 2011-04-11 14:30:00.
	 */
	public static EventEntity prepareEventEntity() {
		EventEntity event = new EventEntity();
		event.setEventId(1);
		event.setEventtrigger("MOTION");
		event.setDateEvent(Utils.constructDate(2011, 4, 11, 14, 30, 0));
		event.setDeleted(false);
		event.setDeletedVideo(false);
		// The event's camera has its gateway client and description but no owner.
		event.setLanDevice(prepareLanDeviceEntity(true, true, false));
		return event;
	}
}

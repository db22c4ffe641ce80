/*
 * Reads and writes settings keyed by ParameterCode. A value comes back as a raw string, a boolean
 * or an Integer, and is written by addParameter or updateParameter, each reporting its outcome as
 * a boolean. The getParameterValueWhenLoggedIn overloads are the only methods here that declare
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ParameterServiceExt;

public interface ParameterService extends ParameterServiceExt {

	/**
	 * Settings stored in the parameter table, each under its code.
	 */
	public enum ParameterCode {
		/**
		 * Each constant carries a dotted key whose prefix names its area; AWS_ACCESS_KEY, for
		 * example, has the code "aws.accessKey". The code is that key, not the constant's name().
		 */
		AWS_ACCESS_KEY("aws.accessKey"),
		AWS_BUCKET_NAME("aws.bucketName"),
		AWS_DELETE_FILE("aws.deleteFile"),
		AWS_SECRET_KEY("aws.secretKey"),
		AWS_SERVER_ADDRESS("aws.serverAddress"),
		AWS_SERVER_PORT("aws.serverPort"),
		CONV_TO_JPG_OFFSET("conv.toJpgOffset"),
		CONV_TO_JPG_OPTIONS("conv.toJpgOptions"),
		CONV_TO_MP4_OPTIONS("conv.toMp4Options"),
		CONV_TO_MP4_OPTIONS_AUDIO_ONLY("conv.toMp4OptionsAudioOnly"),
		DATATRANS_MERCHANT_ID("datatrans.merchantId"),
		DATATRANS_SIGN("datatrans.sign"),
		DATATRANS_URL("datatrans.url"),
		GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS("gatewayclient.localDomainAddressDns"),
		GATEWAYCLIENT_UPNP_ADDRESS_DNS("gatewayclient.upnpAddressDns"),
		GATEWAY_CLIENT_ONLY_MAC_PREFIXES("gatewayclient.onlyMacPrefixes"),
		GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT("gdclient.maxVersionForForceReboot"),
		GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT("gdclient.minimalVersionWithScriptsDirectorySupport"),
		GDSERVER_ADDRESSES("gdserver.addresses"),
		ICE_ENABLE("ice.enable"),
		ICE_RELAY_PORT("ice.relayPort"),
		ICE_RELA_IP("ice.relaIp"),
		ICE_STUN_ADDRESS("ice.stunAddress"),
		ICE_STUN_PORT("ice.stunPort"),
		ICE_TURN_ADDRESS("ice.turnAddress"),
		ICE_TURN_PASSWORD("ice.turnPassword"),
		ICE_TURN_PORT("ice.turnPort"),
		ICE_TURN_USERNAME("ice.turnUsername"),
		LANDEVICE_AUTO_CORRECT_CONFIG("landevice.autoCorrectConfig"),
		LANDEVICE_DISABLE_ROOT_PASS_GENERATION("landevice.disableRootPassGeneration"),
		LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS("landevice.notifyDeviceValidityDays"),
		LANDEVICE_NO_CAMERA_IP_CHECK("landevice.noCameraIpCheck"),
		LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES("landevice.stargateWebInterfacePrefixes"),
		LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD("landevice.verifyIpAddressCyclicPeriod"),
		LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD("landevice.verifyIpAddressWhenGcConnectedPeriod"),
		PAYMENT_GATEWAY("payment.gateway"),
		PAYMENT_NOTIFICATION_EMAIL("payment.notificationEmail"),
		POSTFINANCE_PSP_ID("postfinance.pspId"),
		POSTFINANCE_SHA_IN_PASSPHRASE("postfinance.shaInPassphrase"),
		POSTFINANCE_SHA_OUT_PASSPHRASE("postfinance.shaOutPassphrase"),
		POSTFINANCE_URL("postfinance.url"),
		PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID("productmanagement.defaultProductId"),
		REMOTE_GATEWAY_CLIENTS_ENABLED("remote.gatewayClientsEnabled"),
		SHOW_ACTIVATION_CODE_COMMAND_NAME("show.activationCodeCommandName"),
		SSO_REDIRECT_URL("sso.redirectUrl");

		/**
		 * Set once in the constructor and never changed.
		 */
		private final String code;

		private ParameterCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	String getParameterValue(ParameterCode parameterCode);

	/**
	 * Returns a primitive, so this form has no way to report an absent value, while the Integer
	 * form returns a reference.
	 */
	boolean getBoolParameterValue(ParameterCode parameterCode);

	Integer getIntegerParameterValue(ParameterCode parameterCode);

	boolean addParameter(ParameterCode parameterCode, String parameterValue);

	boolean updateParameter(ParameterCode parameterCode, String parameterValue);

	/**
	 * The enum overload takes a constant. The String overload overrides the one in
	 * ParameterServiceExt, so the same lookup can be made with a plain code string such as
	 * "sso.redirectUrl".
	 */
	String getParameterValueWhenLoggedIn(ParameterCode code) throws InvalidSessionException;

	@Override
	String getParameterValueWhenLoggedIn(String code) throws InvalidSessionException;

}

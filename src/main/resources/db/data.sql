-- Seed rows of the restserver database: the settings the code reads by name (ParameterService.ParameterCode),
-- the products and features (UserFeatureCode, DeviceFeatureCode), the device descriptions of the drivers,
-- the roles admin/integration/operator and one administrator account.
-- Load after schema.sql (which empties the database):
--   mysql -u restserver -prestserver restserver < src/main/resources/db/data.sql
-- Ids come from the sequences, so rows the application adds later continue after them.
-- Payment settings (payment.gateway, postfinance.*, datatrans.*) and AWS settings are left out on purpose:
-- without them initTransaction answers ERROR and events are stored locally.

-- roles (AuthenticationUtils.Role)
INSERT INTO role (role_id, name) VALUES (NEXTVAL(role_seq), 'admin');
INSERT INTO role (role_id, name) VALUES (NEXTVAL(role_seq), 'integration');
INSERT INTO role (role_id, name) VALUES (NEXTVAL(role_seq), 'operator');

-- features: user (account) features and device features
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'ACTIVATION_METHOD', 'MAC, CODE or MAC_OR_CODE');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'AUTOMATIC_TRIAL', 'ON: new devices start a trial');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'CURRENCY', 'currency of payments');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'MAC_BASED_ACTIVATION', 'ON: activation by MAC needs the same public IP as the gateway');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'MAX_DEVICE_COUNT', 'devices an account may register');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'PRODUCT_BASIC', 'code of the basic device product');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'PRODUCT_TRIAL', 'code of the trial device product');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'PRODUCT_PREMIUM', 'code of the premium device product');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'ALARM', 'ON: motion alarms');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'PLAYBACK', 'ON: recorded events can be played');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'AMOUNT', 'price of the product');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'LANDEVICE_VALIDITY', 'validity period: <n>d or <n>m');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'LANDEVICE_VALIDITY_END_ACTION', 'LOCK or DOWNGRADE');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'MAX_VIDEO_QUALITY', 'NONE, GOOD or BEST');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'STORAGE_QUOTA_COUNT', 'events kept per device');
INSERT INTO feature (feature_id, feature_code, description) VALUES (NEXTVAL(feature_seq), 'STORAGE_QUOTA_SIZE', 'MB of video kept per device');

-- the account product every new account gets (productmanagement.defaultProductId)
SET @default_product = NEXTVAL(product_seq);
INSERT INTO product (product_id, name, code) VALUES (@default_product, 'Default account', 'DEFAULT');
-- device products
SET @basic_product = NEXTVAL(product_seq);
INSERT INTO product (product_id, name, code) VALUES (@basic_product, 'Basic', 'BASIC');
SET @trial_product = NEXTVAL(product_seq);
INSERT INTO product (product_id, name, code) VALUES (@trial_product, 'Trial', 'TRIAL');
SET @premium_product = NEXTVAL(product_seq);
INSERT INTO product (product_id, name, code) VALUES (@premium_product, 'Premium', 'PREMIUM');

INSERT INTO productfeature (productfeature_id, feature_value, product_id, feature_id)
SELECT NEXTVAL(productfeature_seq), v.feature_value, v.product_id, f.feature_id
FROM (
	SELECT @default_product AS product_id, 'ACTIVATION_METHOD' AS feature_code, 'MAC_OR_CODE' AS feature_value
	UNION ALL SELECT @default_product, 'AUTOMATIC_TRIAL', 'OFF'
	UNION ALL SELECT @default_product, 'CURRENCY', 'CHF'
	UNION ALL SELECT @default_product, 'MAC_BASED_ACTIVATION', 'OFF'
	UNION ALL SELECT @default_product, 'MAX_DEVICE_COUNT', '5'
	UNION ALL SELECT @default_product, 'PRODUCT_BASIC', 'BASIC'
	UNION ALL SELECT @default_product, 'PRODUCT_TRIAL', 'TRIAL'
	UNION ALL SELECT @default_product, 'PRODUCT_PREMIUM', 'PREMIUM'
	UNION ALL SELECT @basic_product, 'ALARM', 'OFF'
	UNION ALL SELECT @basic_product, 'PLAYBACK', 'OFF'
	UNION ALL SELECT @basic_product, 'MAX_VIDEO_QUALITY', 'GOOD'
	UNION ALL SELECT @basic_product, 'STORAGE_QUOTA_COUNT', '10'
	UNION ALL SELECT @basic_product, 'STORAGE_QUOTA_SIZE', '50'
	UNION ALL SELECT @trial_product, 'ALARM', 'ON'
	UNION ALL SELECT @trial_product, 'PLAYBACK', 'ON'
	UNION ALL SELECT @trial_product, 'MAX_VIDEO_QUALITY', 'GOOD'
	UNION ALL SELECT @trial_product, 'LANDEVICE_VALIDITY', '30d'
	UNION ALL SELECT @trial_product, 'LANDEVICE_VALIDITY_END_ACTION', 'DOWNGRADE'
	UNION ALL SELECT @trial_product, 'STORAGE_QUOTA_COUNT', '1000'
	UNION ALL SELECT @trial_product, 'STORAGE_QUOTA_SIZE', '1000'
	UNION ALL SELECT @premium_product, 'ALARM', 'ON'
	UNION ALL SELECT @premium_product, 'PLAYBACK', 'ON'
	UNION ALL SELECT @premium_product, 'AMOUNT', '49.00'
	UNION ALL SELECT @premium_product, 'MAX_VIDEO_QUALITY', 'BEST'
	UNION ALL SELECT @premium_product, 'LANDEVICE_VALIDITY', '12m'
	UNION ALL SELECT @premium_product, 'LANDEVICE_VALIDITY_END_ACTION', 'DOWNGRADE'
	UNION ALL SELECT @premium_product, 'STORAGE_QUOTA_COUNT', '5000'
	UNION ALL SELECT @premium_product, 'STORAGE_QUOTA_SIZE', '5000'
) v
JOIN feature f ON f.feature_code = v.feature_code;

-- device descriptions: class, make, model as NAS/StargateWebInterface look them up, driver = its Spring bean name
INSERT INTO devicedesc (devicedesc_id, class_device, make, model, driverclass) VALUES (NEXTVAL(devicedesc_seq), 'camera', 'Vivotek', 'generic', 'CameraVivotekGeneric');
INSERT INTO devicedesc (devicedesc_id, class_device, make, model, driverclass) VALUES (NEXTVAL(devicedesc_seq), 'nas', 'NAS', 'generic', 'NAS');
INSERT INTO devicedesc (devicedesc_id, class_device, make, model, driverclass) VALUES (NEXTVAL(devicedesc_seq), 'webinterface', 'Swisscom', 'generic', 'StargateWebInterface');

-- settings (ParameterService.ParameterCode codes)
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'gdserver.addresses', 'http://127.0.0.1:8090');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'productmanagement.defaultProductId', @default_product);
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'remote.gatewayClientsEnabled', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.autoCorrectConfig', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.disableRootPassGeneration', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.notifyDeviceValidityDays', '7d');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.noCameraIpCheck', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.stargateWebInterfacePrefixes', '');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.verifyIpAddressCyclicPeriod', '1d');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'landevice.verifyIpAddressWhenGcConnectedPeriod', '1h');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'gatewayclient.onlyMacPrefixes', '');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'gatewayclient.upnpAddressDns', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'gatewayclient.localDomainAddressDns', 'OFF');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'gdclient.minimalVersionWithScriptsDirectorySupport', '1.0');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'show.activationCodeCommandName', 'showcode.sh');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.enable', 'ON');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.stunAddress', '127.0.0.1');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.stunPort', '3478');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.turnAddress', '127.0.0.1');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.turnPort', '3478');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.turnUsername', 'restserver');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.turnPassword', 'restserver');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.relaIp', '127.0.0.1');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'ice.relayPort', '9003');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'conv.toMp4Options', '-vsync 2 -ss 0 -vcodec libx264 -s %RESOLUTION% -crf 24 -pix_fmt yuv420p -g 250 -keyint_min 25');
INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), 'sso.redirectUrl', '/RESTServer/');

-- administrator: admin / admin (password: Base64 of SHA-256 over salt + password, 1024 iterations, as PasswordHashGenerator makes it)
SET @admin = NEXTVAL(user_seq);
INSERT INTO user (id, username, password, password_salt, email, firstname, lastname, language, mailing, activation_code, added_date, deleted, product_id)
VALUES (@admin, 'admin', 'j/Oe1x5JIRR5b/ptZheORngBXQMPBSJEFZpr1kBhJb8=', 'restserver-admin-salt', 'admin@example.com', 'Admin', 'Restserver', 'en', FALSE, NULL, NOW(), 0, @default_product);
INSERT INTO user_role (user_id, role_id) SELECT @admin, role_id FROM role WHERE name = 'admin';

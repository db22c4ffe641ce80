-- Schema of the restserver database on MariaDB >= 10.3 (sequences): the tables of the JPA entities
-- (pl.solrivo.restserver.db.main), one sequence per @SequenceGenerator, and the reportingdate/reportinghour
-- calendars the statistics queries of the DAOs join.
-- Re-runnable: drops what it creates first (all data is lost).
-- Load: mysql -u restserver -prestserver restserver < src/main/resources/db/schema.sql

SET FOREIGN_KEY_CHECKS = 0;

DROP TABLE IF EXISTS user_role;
DROP TABLE IF EXISTS userproductlog;
DROP TABLE IF EXISTS landeviceproductlog;
DROP TABLE IF EXISTS transaction;
DROP TABLE IF EXISTS share;
DROP TABLE IF EXISTS eventnotification;
DROP TABLE IF EXISTS event;
DROP TABLE IF EXISTS landeviceparam;
DROP TABLE IF EXISTS landevice;
DROP TABLE IF EXISTS gatewayclient;
DROP TABLE IF EXISTS gatewayclientsession;
DROP TABLE IF EXISTS gateway_client_version;
DROP TABLE IF EXISTS devicedesc;
DROP TABLE IF EXISTS user;
DROP TABLE IF EXISTS role;
DROP TABLE IF EXISTS ssoparameter;
DROP TABLE IF EXISTS ssoservice;
DROP TABLE IF EXISTS productfeature;
DROP TABLE IF EXISTS feature;
DROP TABLE IF EXISTS product;
DROP TABLE IF EXISTS parameter;
DROP TABLE IF EXISTS message;
DROP TABLE IF EXISTS eventlog;
DROP TABLE IF EXISTS debuglog;
DROP TABLE IF EXISTS reportingdate;
DROP TABLE IF EXISTS reportinghour;

DROP SEQUENCE IF EXISTS user_seq;
DROP SEQUENCE IF EXISTS role_seq;
DROP SEQUENCE IF EXISTS userproductlog_seq;
DROP SEQUENCE IF EXISTS landeviceproductlog_seq;
DROP SEQUENCE IF EXISTS transaction_seq;
DROP SEQUENCE IF EXISTS share_seq;
DROP SEQUENCE IF EXISTS eventnotification_seq;
DROP SEQUENCE IF EXISTS event_seq;
DROP SEQUENCE IF EXISTS landeviceparam_seq;
DROP SEQUENCE IF EXISTS landevice_seq;
DROP SEQUENCE IF EXISTS gatewayclient_seq;
DROP SEQUENCE IF EXISTS gatewayclientsession_seq;
DROP SEQUENCE IF EXISTS gateway_client_version_seq;
DROP SEQUENCE IF EXISTS devicedesc_seq;
DROP SEQUENCE IF EXISTS ssoparameter_seq;
DROP SEQUENCE IF EXISTS ssoservice_seq;
DROP SEQUENCE IF EXISTS productfeature_seq;
DROP SEQUENCE IF EXISTS feature_seq;
DROP SEQUENCE IF EXISTS product_seq;
DROP SEQUENCE IF EXISTS parameter_seq;
DROP SEQUENCE IF EXISTS message_seq;
DROP SEQUENCE IF EXISTS eventlog_seq;
DROP SEQUENCE IF EXISTS debuglog_seq;
DROP SEQUENCE IF EXISTS reportingdate_seq;

SET FOREIGN_KEY_CHECKS = 1;

-- sequences (Hibernate: @SequenceGenerator(sequenceName = ..., allocationSize = 1))
CREATE SEQUENCE user_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE role_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE userproductlog_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE landeviceproductlog_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE transaction_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE share_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE eventnotification_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE event_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE landeviceparam_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE landevice_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE gatewayclient_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE gatewayclientsession_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE gateway_client_version_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE devicedesc_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE ssoparameter_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE ssoservice_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE productfeature_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE feature_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE product_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE parameter_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE message_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE eventlog_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE debuglog_seq START WITH 1 INCREMENT BY 1;
CREATE SEQUENCE reportingdate_seq START WITH 1 INCREMENT BY 1;

-- products and their features (ProductEntity, FeatureEntity, ProductfeatureEntity)
CREATE TABLE product (
	product_id INT NOT NULL,
	name VARCHAR(255) NOT NULL,
	code VARCHAR(255),
	PRIMARY KEY (product_id),
	UNIQUE KEY uk_product_code (code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE feature (
	feature_id INT NOT NULL,
	feature_code VARCHAR(255) NOT NULL,
	description VARCHAR(255),
	PRIMARY KEY (feature_id),
	UNIQUE KEY uk_feature_code (feature_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE productfeature (
	productfeature_id INT NOT NULL,
	feature_value VARCHAR(255) NOT NULL,
	product_id INT NOT NULL,
	feature_id INT NOT NULL,
	PRIMARY KEY (productfeature_id),
	UNIQUE KEY uk_productfeature (product_id, feature_id),
	CONSTRAINT fk_productfeature_product FOREIGN KEY (product_id) REFERENCES product (product_id),
	CONSTRAINT fk_productfeature_feature FOREIGN KEY (feature_id) REFERENCES feature (feature_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- single sign-on services (SSOServiceEntity, SSOParameterEntity)
CREATE TABLE ssoservice (
	ssoservice_id INT NOT NULL,
	name VARCHAR(255) NOT NULL,
	PRIMARY KEY (ssoservice_id),
	UNIQUE KEY uk_ssoservice_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE ssoparameter (
	ssoparameter_id INT NOT NULL,
	code VARCHAR(255) NOT NULL,
	value VARCHAR(1024),
	ssoservice_id INT NOT NULL,
	PRIMARY KEY (ssoparameter_id),
	UNIQUE KEY uk_ssoparameter (ssoservice_id, code),
	CONSTRAINT fk_ssoparameter_ssoservice FOREIGN KEY (ssoservice_id) REFERENCES ssoservice (ssoservice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- accounts (UserEntity, RoleEntity); deleted: 0 = active, n > 0 = n-th deleted account of that username
CREATE TABLE role (
	role_id INT NOT NULL,
	name VARCHAR(255) NOT NULL,
	PRIMARY KEY (role_id),
	UNIQUE KEY uk_role_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE user (
	id INT NOT NULL,
	username VARCHAR(255) NOT NULL,
	password VARCHAR(255),
	password_salt VARCHAR(255),
	email VARCHAR(255),
	firstname VARCHAR(255),
	lastname VARCHAR(255),
	address VARCHAR(255),
	town VARCHAR(255),
	zip_code VARCHAR(255),
	state VARCHAR(255),
	country VARCHAR(255),
	language VARCHAR(255),
	mailing BOOLEAN,
	activation_code VARCHAR(255),
	change_password_code VARCHAR(255),
	sso_id VARCHAR(255),
	log_conf VARCHAR(4000),
	added_date DATETIME,
	deleted INT NOT NULL DEFAULT 0,
	product_id INT,
	ssoservice_id INT,
	PRIMARY KEY (id),
	KEY ix_user_username (username),
	KEY ix_user_email (email),
	KEY ix_user_added_date (added_date),
	CONSTRAINT fk_user_product FOREIGN KEY (product_id) REFERENCES product (product_id),
	CONSTRAINT fk_user_ssoservice FOREIGN KEY (ssoservice_id) REFERENCES ssoservice (ssoservice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE user_role (
	user_id INT NOT NULL,
	role_id INT NOT NULL,
	PRIMARY KEY (user_id, role_id),
	CONSTRAINT fk_user_role_user FOREIGN KEY (user_id) REFERENCES user (id),
	CONSTRAINT fk_user_role_role FOREIGN KEY (role_id) REFERENCES role (role_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE userproductlog (
	userproductlog_id INT NOT NULL,
	date_added DATETIME NOT NULL,
	user_id INT NOT NULL,
	product_id INT NOT NULL,
	PRIMARY KEY (userproductlog_id),
	CONSTRAINT fk_userproductlog_user FOREIGN KEY (user_id) REFERENCES user (id),
	CONSTRAINT fk_userproductlog_product FOREIGN KEY (product_id) REFERENCES product (product_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- gateway clients (GatewayClientEntity) and their live sessions (GatewayClientSessionEntity)
CREATE TABLE gatewayclient (
	gatewayclient_id INT NOT NULL,
	name VARCHAR(255),
	mac VARCHAR(255) NOT NULL,
	serial_number VARCHAR(255),
	version VARCHAR(255),
	build_no INT,
	device_type INT,
	activation_date DATETIME,
	connected_date DATETIME,
	disconnected_date DATETIME,
	modification_date DATETIME,
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	domain_record_id INT,
	local_domain_record_id INT,
	local_address_dns VARCHAR(255),
	upnp_address VARCHAR(255),
	upnp_port INT,
	upnp_reason VARCHAR(255),
	log_conf VARCHAR(4000),
	force_reboot BOOLEAN NOT NULL DEFAULT FALSE,
	user_id INT,
	PRIMARY KEY (gatewayclient_id),
	KEY ix_gatewayclient_mac (mac),
	KEY ix_gatewayclient_serial_number (serial_number),
	KEY ix_gatewayclient_activation_date (activation_date),
	CONSTRAINT fk_gatewayclient_user FOREIGN KEY (user_id) REFERENCES user (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE gatewayclientsession (
	gateway_client_session_id INT NOT NULL,
	public_ip VARCHAR(255) NOT NULL,
	mac VARCHAR(255) NOT NULL,
	version VARCHAR(255),
	build_no INT,
	connected_date DATETIME NOT NULL,
	last_alive DATETIME NOT NULL,
	encrypted BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (gateway_client_session_id),
	KEY ix_gatewayclientsession_mac (mac),
	KEY ix_gatewayclientsession_public_ip (public_ip)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE gateway_client_version (
	gateway_client_version_id INT NOT NULL,
	mac_prefix VARCHAR(255) NOT NULL,
	min_version VARCHAR(255) NOT NULL,
	PRIMARY KEY (gateway_client_version_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- device descriptions (DeviceDescEntity): class (camera, nas, webinterface), make, model and driver
CREATE TABLE devicedesc (
	devicedesc_id INT NOT NULL,
	class_device VARCHAR(255) NOT NULL,
	make VARCHAR(255),
	model VARCHAR(255),
	driverclass VARCHAR(255),
	PRIMARY KEY (devicedesc_id),
	KEY ix_devicedesc_driverclass (driverclass)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- LAN devices: cameras, NAS, web interfaces (LanDeviceEntity, LanDeviceParamEntity)
CREATE TABLE landevice (
	landevice_id INT NOT NULL,
	name VARCHAR(255),
	description VARCHAR(255),
	location VARCHAR(255),
	mac VARCHAR(255) NOT NULL,
	ip_address VARCHAR(255),
	port INT,
	username VARCHAR(255),
	pass VARCHAR(255),
	version VARCHAR(255),
	video_encoding VARCHAR(255),
	added_date DATETIME,
	modified_date DATETIME,
	deleted_date DATETIME,
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	configuration_status VARCHAR(255),
	upgrade_status VARCHAR(255),
	upgrade_date DATETIME,
	reconfiguration BOOLEAN,
	product_date DATETIME,
	trial_product_date DATETIME,
	valid_to DATE,
	user_id INT,
	gatewayclient_id INT,
	devicedesc_id INT,
	product_id INT,
	PRIMARY KEY (landevice_id),
	KEY ix_landevice_mac (mac),
	KEY ix_landevice_added_date (added_date),
	KEY ix_landevice_valid_to (valid_to),
	CONSTRAINT fk_landevice_user FOREIGN KEY (user_id) REFERENCES user (id),
	CONSTRAINT fk_landevice_gatewayclient FOREIGN KEY (gatewayclient_id) REFERENCES gatewayclient (gatewayclient_id),
	CONSTRAINT fk_landevice_devicedesc FOREIGN KEY (devicedesc_id) REFERENCES devicedesc (devicedesc_id),
	CONSTRAINT fk_landevice_product FOREIGN KEY (product_id) REFERENCES product (product_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE landeviceparam (
	landeviceparam_id INT NOT NULL,
	name VARCHAR(255) NOT NULL,
	value VARCHAR(1024),
	remote_value VARCHAR(1024),
	landevice_id INT NOT NULL,
	PRIMARY KEY (landeviceparam_id),
	KEY ix_landeviceparam_name_value (name, value(255)),
	CONSTRAINT fk_landeviceparam_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE landeviceproductlog (
	landeviceproductlog_id INT NOT NULL,
	date_added DATETIME NOT NULL,
	landevice_id INT NOT NULL,
	product_id INT NOT NULL,
	PRIMARY KEY (landeviceproductlog_id),
	CONSTRAINT fk_landeviceproductlog_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id),
	CONSTRAINT fk_landeviceproductlog_product FOREIGN KEY (product_id) REFERENCES product (product_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- device shares with other accounts or invited e-mail addresses (ShareEntity)
CREATE TABLE share (
	share_id INT NOT NULL,
	email VARCHAR(255),
	name VARCHAR(255),
	landevice_id INT NOT NULL,
	user_id INT,
	PRIMARY KEY (share_id),
	KEY ix_share_email (email),
	CONSTRAINT fk_share_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id),
	CONSTRAINT fk_share_user FOREIGN KEY (user_id) REFERENCES user (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- camera events and their recordings (EventEntity), push registrations (EventNotificationEntity)
CREATE TABLE event (
	event_id INT NOT NULL,
	eventtrigger VARCHAR(255),
	date_event DATETIME,
	date_start_requested DATETIME,
	date_started DATETIME,
	date_stop_requested DATETIME,
	date_stopped DATETIME,
	image_file_size INT,
	video_file_size INT,
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	deleted_video BOOLEAN NOT NULL DEFAULT FALSE,
	deleted_video_date DATETIME,
	landevice_id INT NOT NULL,
	PRIMARY KEY (event_id),
	KEY ix_event_landevice_date (landevice_id, date_event),
	CONSTRAINT fk_event_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE eventnotification (
	eventnotification_id INT NOT NULL,
	token VARCHAR(255) NOT NULL,
	notification_type VARCHAR(255),
	landevice_id INT NOT NULL,
	PRIMARY KEY (eventnotification_id),
	KEY ix_eventnotification_token (token),
	CONSTRAINT fk_eventnotification_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- payments (TransactionEntity)
CREATE TABLE transaction (
	transaction_id INT NOT NULL,
	timestamp DATETIME NOT NULL,
	amount DECIMAL(19, 2),
	currency VARCHAR(255),
	status VARCHAR(255),
	reference_nr VARCHAR(255),
	valid_to DATETIME,
	gateway VARCHAR(255),
	payment_type VARCHAR(255),
	raw_response VARCHAR(4000),
	user_id INT NOT NULL,
	landevice_id INT NOT NULL,
	PRIMARY KEY (transaction_id),
	KEY ix_transaction_timestamp (timestamp),
	CONSTRAINT fk_transaction_user FOREIGN KEY (user_id) REFERENCES user (id),
	CONSTRAINT fk_transaction_landevice FOREIGN KEY (landevice_id) REFERENCES landevice (landevice_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- settings read by code (ParameterEntity), app messages (MessageEntity)
CREATE TABLE parameter (
	parameter_id INT NOT NULL,
	code VARCHAR(255) NOT NULL,
	value VARCHAR(4000),
	PRIMARY KEY (parameter_id),
	UNIQUE KEY uk_parameter_code (code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE message (
	message_id INT NOT NULL,
	lang VARCHAR(255),
	platform VARCHAR(255),
	active BOOLEAN,
	min_version VARCHAR(255),
	max_version VARCHAR(255),
	title VARCHAR(255),
	content VARCHAR(4000),
	PRIMARY KEY (message_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- logs: events of gateway clients, devices and viewers (EventlogEntity), gateway client debug logs (DebuglogEntity)
CREATE TABLE eventlog (
	event_id INT NOT NULL,
	timestamp DATETIME NOT NULL,
	source VARCHAR(255),
	source_mac VARCHAR(255),
	source_ip VARCHAR(255),
	event_type VARCHAR(255),
	status VARCHAR(255),
	description VARCHAR(4000),
	PRIMARY KEY (event_id),
	KEY ix_eventlog_timestamp (timestamp),
	KEY ix_eventlog_type_source (event_type, source)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE debuglog (
	debuglog_id INT NOT NULL,
	mac VARCHAR(255),
	username VARCHAR(255),
	logger_name VARCHAR(255),
	log_level VARCHAR(255),
	ndc VARCHAR(255),
	message VARCHAR(4000),
	thread VARCHAR(255),
	timestamp DATETIME,
	file VARCHAR(255),
	line INT,
	PRIMARY KEY (debuglog_id),
	KEY ix_debuglog_mac (mac)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- statistics calendars: one row per day (Reportingdate) and per hour of a day
CREATE TABLE reportingdate (
	date_id INT NOT NULL,
	date_date DATE NOT NULL,
	PRIMARY KEY (date_id),
	UNIQUE KEY uk_reportingdate_date (date_date)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE reportinghour (
	hour INT NOT NULL,
	PRIMARY KEY (hour)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 2015-01-01 .. 2030-12-31 (5844 days; the recursion needs more than the default 1000 iterations)
SET SESSION max_recursive_iterations = 10000;

INSERT INTO reportingdate (date_id, date_date)
SELECT n + 1, DATE '2015-01-01' + INTERVAL n DAY
FROM (
	WITH RECURSIVE days (n) AS (
		SELECT 0
		UNION ALL
		SELECT n + 1 FROM days WHERE DATE '2015-01-01' + INTERVAL (n + 1) DAY <= DATE '2030-12-31'
	)
	SELECT n FROM days
) d;

-- the next Reportingdate an application inserts continues after the filled days
SET @last_date_id = (SELECT MAX(date_id) FROM reportingdate);
SET @setval = CONCAT('SELECT SETVAL(reportingdate_seq, ', @last_date_id, ')');
PREPARE setval_stmt FROM @setval;
EXECUTE setval_stmt;
DEALLOCATE PREPARE setval_stmt;

INSERT INTO reportinghour (hour)
WITH RECURSIVE hours (h) AS (
	SELECT 0
	UNION ALL
	SELECT h + 1 FROM hours WHERE h < 23
)
SELECT h FROM hours;

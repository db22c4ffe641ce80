#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it, creates the database "restserver"
# (user restserver/restserver) and loads the schema and the seed rows (all data is replaced).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null || service mysql start >/dev/null
fi
mysql -e "CREATE DATABASE IF NOT EXISTS restserver CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
	CREATE USER IF NOT EXISTS 'restserver'@'localhost' IDENTIFIED BY 'restserver';
	GRANT ALL PRIVILEGES ON restserver.* TO 'restserver'@'localhost'; FLUSH PRIVILEGES;"
mysql -u restserver -prestserver restserver < src/main/resources/db/schema.sql
mysql -u restserver -prestserver restserver < src/main/resources/db/data.sql
echo "database restserver ready"

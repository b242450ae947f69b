#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the audit
# database "processaudit", its user and the schema of the audit-database stand-in. Idempotent.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mariadbd-safe >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do
    mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS processaudit;
CREATE USER IF NOT EXISTS 'processaudit'@'localhost' IDENTIFIED BY 'processaudit';
GRANT ALL PRIVILEGES ON processaudit.* TO 'processaudit'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb processaudit < "$here/processaudit.sql"
echo "MariaDB is up: database processaudit"

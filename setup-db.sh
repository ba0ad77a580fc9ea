#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it, and loads the schema (run as root).
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb < src/main/resources/schema.sql

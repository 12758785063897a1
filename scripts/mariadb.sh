#!/usr/bin/env bash
# Starts MariaDB on loopback for the tests and the example, with its own data folder (.mariadb/), or uses the one
# already answering there; installs Debian's mariadb-server when missing; creates the database and account they use.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/.mariadb
sock=/tmp/backend-mariadb.sock
command -v mariadbd >/dev/null || PATH=$PATH:/usr/sbin
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --protocol=tcp -h localhost -P 3306 ping >/dev/null 2>&1; then
  [ -d "$dir/mysql" ] || mariadb-install-db --user=root --datadir="$dir" --auth-root-authentication-method=socket >/dev/null
  mariadbd --user=root --datadir="$dir" --socket="$sock" --bind-address=localhost --port=3306 \
    --pid-file="$dir/mysqld.pid" --log-error="$dir/error.log" >/dev/null 2>&1 &
  for _ in $(seq 60); do mariadb-admin -S "$sock" ping >/dev/null 2>&1 && break; sleep 1; done
fi
[ -S "$sock" ] || sock=/run/mysqld/mysqld.sock
mariadb -S "$sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS '${DB_USER:-backend}'@'localhost' IDENTIFIED BY '${DB_PASSWORD:-backend}';
GRANT ALL ON backend.* TO '${DB_USER:-backend}'@'localhost';
SQL
echo "MariaDB is up on localhost:3306"

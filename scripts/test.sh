#!/usr/bin/env bash
# Runs the test suite against local PostgreSQL and MariaDB servers on 127.0.0.1,
# installing (Debian packages) and starting them first when they aren't running.
# Usage: scripts/test.sh [extra mvn arguments]   (run as root)
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
LOG=/tmp/jeedsql-db-start.log

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; echo "timed out: $*" >&2; cat "$LOG" >&2 || true; return 1; }

pkgs=()
if ! listening 5432; then dpkg -s postgresql >/dev/null 2>&1 || pkgs+=(postgresql); fi
if ! listening 3306; then dpkg -s mariadb-server >/dev/null 2>&1 || pkgs+=(mariadb-server); fi
if [ ${#pkgs[@]} -gt 0 ]; then
  apt-get update -q
  apt-get install -y -q "${pkgs[@]}"
fi

# PostgreSQL: the Debian cluster listens on localhost:5432 with password (scram) auth over TCP.
if ! listening 5432; then
  ver=$(pg_lsclusters -h | awk '$2 == "main" { print $1; exit }')
  if [ -z "$ver" ]; then ver=$(ls /usr/lib/postgresql | sort -V | tail -1); pg_createcluster "$ver" main; fi
  pg_ctlcluster "$ver" main start </dev/null >>"$LOG" 2>&1
  wait_for pg_isready -q -h 127.0.0.1 -p 5432
fi
# MariaDB: Debian's config binds 127.0.0.1:3306. Its output goes to a log so no pipe stays open.
if ! listening 3306; then
  service mariadb start </dev/null >>"$LOG" 2>&1 || true
  wait_for mariadb-admin ping
fi

# Database and user `jeedsql` (password `jeedsql`) on both; safe to repeat.
(cd / && runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE jeedsql' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'jeedsql') \gexec
ALTER ROLE jeedsql LOGIN SUPERUSER PASSWORD 'jeedsql';
SELECT 'CREATE DATABASE jeedsql OWNER jeedsql' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'jeedsql') \gexec
ALTER DATABASE jeedsql OWNER TO jeedsql;
SQL
)
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS jeedsql;
CREATE USER IF NOT EXISTS 'jeedsql'@'localhost' IDENTIFIED BY 'jeedsql';
CREATE USER IF NOT EXISTS 'jeedsql'@'%' IDENTIFIED BY 'jeedsql';
ALTER USER 'jeedsql'@'localhost' IDENTIFIED BY 'jeedsql';
ALTER USER 'jeedsql'@'%' IDENTIFIED BY 'jeedsql';
GRANT ALL PRIVILEGES ON jeedsql.* TO 'jeedsql'@'localhost';
GRANT ALL PRIVILEGES ON jeedsql.* TO 'jeedsql'@'%';
SQL

[ "${JEEDSQL_SETUP_ONLY:-}" = 1 ] && exit 0
exec mvn -B test "$@"

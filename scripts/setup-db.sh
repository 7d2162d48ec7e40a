#!/usr/bin/env bash
# Installs PostgreSQL with PostGIS from Debian's packages, starts it, and creates the role, password
# and database that PropertyConfig names, then loads the schema. Safe to run again. Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."

DB=maplog
DB_USER=maplog_app
DB_PASSWORD=DB_PASSWORD_PLACEHOLDER

if ! dpkg -s postgresql postgresql-15-postgis-3 >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
[ "$(as_postgres "-c \"SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'\"")" = 1 ] ||
    as_postgres "-c \"CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'\""
[ "$(as_postgres "-c \"SELECT 1 FROM pg_database WHERE datname = '$DB'\"")" = 1 ] ||
    as_postgres "-c \"CREATE DATABASE $DB OWNER $DB_USER\""
as_postgres "-d $DB -c \"CREATE EXTENSION IF NOT EXISTS postgis\""
PGPASSWORD=$DB_PASSWORD PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -q -h localhost -U $DB_USER -d $DB \
    -f src/main/resources/schema.sql

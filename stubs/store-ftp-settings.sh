#!/bin/bash
# Stand-in for the appliance's backup settings page. Usage: store-ftp-settings.sh KEYFILE CONFIG_JSON
# Encrypts CONFIG_JSON with the AES key in KEYFILE (32 hex digits) and stores it as the one row of
# ftp_settings, creating the table if it is missing.
set -eo pipefail
config=$(printf '%s' "$2" | openssl enc -aes-128-ecb -K "$(tr -d '[:space:]' < "$1")" -base64 -A)
psql -X -q -1 -v ON_ERROR_STOP=1 -v config="$config" -f "$(dirname "$0")/ftp_settings.sql" -f - <<'SQL'
DELETE FROM ftp_settings;
INSERT INTO ftp_settings (config) VALUES (:'config');
SQL

#!/bin/bash
# Runs NAME.sql from this folder and prints its rows; psql takes the connection from its PG* variables.
exec psql -X -q -t -A -v ON_ERROR_STOP=1 -f "$(dirname "$0")/$1.sql"

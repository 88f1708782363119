#!/usr/bin/env bash
# Stand-in for the platform's database host: installs Debian's MariaDB server when it is missing,
# starts a private server for this project (own data folder, 127.0.0.1, its own port) and loads
# src/main/resources/schema.sql into the database named in the settings. Running it again while
# the server is up only makes sure the database and its tables exist.
set -eu
cd "$(dirname "$0")/.."
PORT=${DB_PORT:-3307}
DIR=${DB_DIR:-/tmp/privania-mariadb}
SOCK="$DIR/mariadb.sock"
DATABASE=${1:-privania}
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi
export PATH="$PATH:/usr/sbin"
if ! mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR/data"
    mariadb-install-db --no-defaults --datadir="$DIR/data" --user=root --auth-root-authentication-method=normal >/dev/null
  fi
  mariadbd --no-defaults --datadir="$DIR/data" --user=root --port="$PORT" --bind-address=127.0.0.1 \
    --socket="$SOCK" --lower-case-table-names=1 --character-set-server=utf8mb4 >"$DIR/server.log" 2>&1 &
  for _ in $(seq 60); do
    mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb --no-defaults --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS \`$DATABASE\` CHARACTER SET utf8mb4"
mariadb --no-defaults --socket="$SOCK" -uroot "$DATABASE" < src/main/resources/schema.sql
echo "MariaDB up on 127.0.0.1:$PORT, database $DATABASE"

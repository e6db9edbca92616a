#!/usr/bin/env bash
# Runs a command with the app's Parse Server up on this machine: PostgreSQL in a temporary data
# directory and parse-server on 127.0.0.1:1337, with the application id and client key the app
# keeps in Public. Both are stopped when the command ends; its exit code is kept.
#   server/run.sh COMMAND [ARGS...]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pgbin=/usr/lib/postgresql/15/bin
pgport=54329
data=$(mktemp -d /tmp/galneto-pg.XXXXXX)
chown postgres "$data"
log=$data/server.log
pgpid= parsepid=

stop() {
    [ -n "$parsepid" ] && kill "$parsepid" 2>/dev/null && wait "$parsepid" 2>/dev/null || true
    [ -n "$pgpid" ] && kill "$pgpid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pgpid" 2>/dev/null || break; sleep 0.2; done
    rm -rf "$data"
}
trap stop EXIT

su postgres -s /bin/sh -c "$pgbin/initdb -D '$data/db' -U postgres -A trust" >"$log" 2>&1
su postgres -s /bin/sh -c "$pgbin/pg_ctl -D '$data/db' -l '$data/db.log' \
    -o \"-c listen_addresses=127.0.0.1 -p $pgport -k '$data'\" start" >>"$log" 2>&1
pgpid=$(head -n 1 "$data/db/postmaster.pid")

(cd "$data" && exec "$here/node_modules/.bin/parse-server" --appId galneto --clientKey galneto-client-key \
    --masterKey galneto-master-key --databaseURI "postgres://postgres@127.0.0.1:$pgport/postgres" \
    --host 127.0.0.1 --port 1337 --mountPath /parse) >>"$log" 2>&1 &
parsepid=$!
for _ in $(seq 120); do
    curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break
    kill -0 "$parsepid" 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.5
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { cat "$log"; exit 1; }

status=0
"$@" || status=$?
exit $status

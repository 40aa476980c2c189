#!/bin/bash
# Starts (idempotently) the local replacements of the company's servers on this machine:
# TLS certificate and Java trust store, PostgreSQL, parse-server + LiveQuery (1337), the
# Firebase realtime database (5000), the push WebSocket (6003, hook 6004), the socket.io
# signalling server (9815), the SIP registrar/far end (sipp, UDP 5060) and the HTTPS API
# (stubs/api/server.js). Waits until each answers. Logs: stubs/logs/. Stop: stubs/stop.sh.
# The JVM reaches them with -Djdk.net.hosts.file=stubs/hosts
#   -Djavax.net.ssl.trustStore=stubs/tls/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
LOGS=$STUBS/logs
mkdir -p "$LOGS" "$STUBS/data"

export PARSE_APP_ID=${PARSE_APP_ID:-YOUR_PARSE_APP_ID}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-pridania-local-master-key}
export PARSE_PORT=${PARSE_PORT:-1337}
export PG_PORT=${PG_PORT:-5433}
export PG_DIR=${PG_DIR:-/var/tmp/pridania-pg}
export PARSE_DATABASE_URI=${PARSE_DATABASE_URI:-postgres://postgres@127.0.0.1:$PG_PORT/parse}
export FIREBASE_PORT=${FIREBASE_PORT:-5000}
export FIREBASE_HOST=${FIREBASE_HOST:-rtdb.partner-one.example}
export FIREBASE_SECRET=${FIREBASE_SECRET:-local-firebase-secret}
export PUSH_PORT=${PUSH_PORT:-6003} PUSH_HOOK_PORT=${PUSH_HOOK_PORT:-6004}
export PUSH_HOOK=${PUSH_HOOK:-http://127.0.0.1:$PUSH_HOOK_PORT/push}
export SIGNAL_PORT=${SIGNAL_PORT:-9815}
export API_INTERNAL_PORT=${API_INTERNAL_PORT:-6005}
export SIP_HOST=${SIP_HOST:-rtc.partner-one.example} SIP_PORT=${SIP_PORT:-5060}
export TLS_CERT=$STUBS/tls/server.crt TLS_KEY=$STUBS/tls/server.key
export NODE_EXTRA_CA_CERTS=$STUBS/tls/ca.crt

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo -n "$@"; fi; }
# Debian packages this needs: PostgreSQL and sipp.
need=()
ls -d /usr/lib/postgresql/*/bin >/dev/null 2>&1 || need+=(postgresql)
command -v sipp >/dev/null || need+=(sip-tester)
if [ ${#need[@]} -gt 0 ]; then
  echo "installing ${need[*]}"
  as_root apt-get update -qq && DEBIAN_FRONTEND=noninteractive as_root apt-get install -y -qq "${need[@]}" >/dev/null
fi
command -v node >/dev/null || { echo "start.sh: node is needed" >&2; exit 1; }
[ -d "$STUBS/node_modules/parse-server" ] || (cd "$STUBS" && npm ci --no-audit --no-fund >"$LOGS/npm.log" 2>&1)
bash "$STUBS/tls/make-cert.sh"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
udp_open() { grep -qi ":$(printf '%04X' "$1") " /proc/net/udp /proc/net/udp6 2>/dev/null; }
# start NAME PORT(tcp|udp:N) CMD...: runs CMD in the background unless PORT already answers.
start() {
  local name=$1 port=$2; shift 2
  local check="port_open $port"; [[ $port == udp:* ]] && check="udp_open ${port#udp:}"
  if $check; then echo "$name: already running"; return; fi
  (cd "$LOGS" && exec setsid "$@" >"$LOGS/$name.log" 2>&1 </dev/null) &
  echo $! >"$LOGS/$name.pid"
}
wait_for() {
  local name=$1 port=$2 check="port_open $2"; [[ $port == udp:* ]] && check="udp_open ${port#udp:}"
  for _ in $(seq 1 240); do
    if $check; then echo "$name: up on ${port#udp:}"; return; fi
    if [ -f "$LOGS/$name.pid" ] && ! kill -0 "$(cat "$LOGS/$name.pid")" 2>/dev/null; then break; fi
    sleep 0.5
  done
  echo "start.sh: $name did not come up on $port; the end of $LOGS/$name.log:" >&2
  tail -20 "$LOGS/$name.log" >&2
  exit 1
}

# PostgreSQL: a private cluster (trust auth, 127.0.0.1 only), run as "postgres" when root.
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -s "$PG_DIR/PG_VERSION" ]; then
  mkdir -p "$PG_DIR"; chmod 700 "$PG_DIR"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PG_DIR"
  as_pg "$PG_BIN/initdb" -D "$PG_DIR" -U postgres -A trust -E UTF8 --no-locale >"$LOGS/initdb.log" 2>&1
fi
if ! port_open "$PG_PORT"; then
  as_pg "$PG_BIN/pg_ctl" -D "$PG_DIR" -l "$PG_DIR/server.log" -w -t 60 \
    -o "-p $PG_PORT -k $PG_DIR -c listen_addresses=127.0.0.1" start >/dev/null
fi
ln -sf "$PG_DIR/server.log" "$LOGS/postgres.log"
as_pg "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -tAc "select 1 from pg_database where datname = 'parse'" | grep -q 1 \
  || as_pg "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse
echo "postgres: up on $PG_PORT"

start parse "$PARSE_PORT" node "$STUBS/parse/server.js"
start firebase "$FIREBASE_PORT" node "$STUBS/firebase/server.js"
start push "$PUSH_PORT" node "$STUBS/push/server.js"
start signal "$SIGNAL_PORT" node "$STUBS/signal/server.js"
start sip "udp:$SIP_PORT" sipp -sf "$STUBS/sip/uas.xml" -key auth "${SIP_AUTH:-yes}" -i 127.0.0.1 -p "$SIP_PORT" -t u1 \
  -mi 127.0.0.1 -mp "${SIP_MEDIA_PORT:-6000}" -rtp_echo -aa -nostdin -trace_err -trace_logs -log_file "$LOGS/sip-registrations.log"
[ -f "$STUBS/api/server.js" ] && start api 9798 node "$STUBS/api/server.js"

wait_for parse "$PARSE_PORT"
wait_for firebase "$FIREBASE_PORT"
wait_for push "$PUSH_PORT"
wait_for push-hook "$PUSH_HOOK_PORT"
wait_for signal "$SIGNAL_PORT"
wait_for sip "udp:$SIP_PORT"
if [ -f "$STUBS/api/server.js" ]; then wait_for api 9798; wait_for api "$API_INTERNAL_PORT"; fi
echo "local servers are up (logs in $LOGS)"

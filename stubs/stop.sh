#!/bin/bash
# Stops the local replacements of the company's servers that stubs/start.sh started.
STUBS=$(cd "$(dirname "$0")" && pwd)
for f in "$STUBS"/logs/*.pid; do
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  kill "$pid" 2>/dev/null && echo "stopped $(basename "$f" .pid)"
  rm -f "$f"
done
PG_DIR=${PG_DIR:-/var/tmp/pridania-pg}
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -n "$PG_BIN" ] && [ -s "$PG_DIR/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PG_DIR" -m fast stop >/dev/null 2>&1
  else "$PG_BIN/pg_ctl" -D "$PG_DIR" -m fast stop >/dev/null 2>&1; fi && echo "stopped postgres"
fi
exit 0

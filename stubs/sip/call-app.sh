#!/bin/bash
# Local replacement of the company's SIP server calling the app (an incoming call): sends an
# INVITE (stubs/sip/uac.xml) to the contact the app last registered for SIP_ID with the local
# registrar (stubs/start.sh logs registrations to stubs/logs/sip-registrations.log), or to
# SIP_TARGET=host:port. Exit 0 when the app answered and the call ended with BYE.
# usage: stubs/sip/call-app.sh SIP_ID [CALLER_NUMBER] [CALL_MS]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
id=${1:?usage: call-app.sh SIP_ID [CALLER_NUMBER] [CALL_MS]}
caller=${2:-07000000002}
call_ms=${3:-3000}
target=${SIP_TARGET:-}
if [ -z "$target" ]; then
  line=$(grep "^REGISTER $id " "$here/../logs/sip-registrations.log" 2>/dev/null | tail -1 || true)
  target=$(echo "$line" | awk '{print $3}')
  expires=$(echo "$line" | awk '{print $5}')
  if [ -z "$target" ] || [ "$expires" = "0" ]; then echo "call-app.sh: $id is not registered" >&2; exit 2; fi
fi
cd "$here/../logs" 2>/dev/null || cd /tmp
exec sipp -sf "$here/uac.xml" -s "$id" -key caller "$caller" -d "$call_ms" -m 1 -t u1 \
  -i 127.0.0.1 -mi 127.0.0.1 -mp "${SIP_UAC_MEDIA_PORT:-6100}" -rtp_echo -aa -nostdin \
  -timeout 60s -trace_err "$target"

#!/bin/bash
# Makes (once) the self-signed TLS material of the local replacements of the company's servers:
# a local CA, a server certificate for every host name in stubs/hosts (and 127.0.0.1), and a
# Java trust store holding the CA (-Djavax.net.ssl.trustStore=stubs/tls/truststore.jks,
# password "changeit"). Generated files stay out of git (stubs/.gitignore).
set -euo pipefail
cd "$(dirname "$0")"
[ server.crt -nt ../hosts ] && [ -s server.crt ] && [ -s server.key ] && [ -s ca.crt ] && [ -s truststore.jks ] && exit 0
rm -f ca.* server.* truststore.jks
names=$(grep -v '^#' ../hosts | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u)
san="IP:127.0.0.1"
for n in $names; do san="$san,DNS:$n"; done
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Pridania local test CA" \
  -keyout ca.key -out ca.crt -addext "basicConstraints=critical,CA:TRUE" \
  -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=rtc.partner-one.example" -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$san" > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -extfile server.ext -out server.crt 2>/dev/null
keytool -importcert -noprompt -alias pridania-local-ca -file ca.crt -keystore truststore.jks \
  -storetype JKS -storepass changeit >/dev/null
rm -f server.csr server.ext ca.srl
echo "made stubs/tls/{ca.crt,server.crt,server.key,truststore.jks}"

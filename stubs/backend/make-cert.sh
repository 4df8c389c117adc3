#!/usr/bin/env bash
# Makes the backend stand-in's TLS key and a truststore holding only its certificate, when missing:
#   target/backend.p12        key + self-signed certificate for backend.example, service.example,
#                             transfer-api.example and 127.0.0.1 (alias backend, password changeit)
#   target/backend-trust.p12  that certificate alone (for -Djavax.net.ssl.trustStore, password changeit)
#   target/backend.crt        the same certificate in PEM (for curl --cacert)
# Usage: stubs/backend/make-cert.sh [output dir]   (default: target/ of the project)
set -euo pipefail
OUT=${1:-$(cd "$(dirname "$0")/../.." && pwd)/target}
PASS=changeit
KEY=$OUT/backend.p12 TRUST=$OUT/backend-trust.p12 CRT=$OUT/backend.crt
mkdir -p "$OUT"
if [ ! -f "$KEY" ]; then
  rm -f "$TRUST" "$CRT"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend.example" \
    -ext SAN=dns:backend.example,dns:service.example,dns:transfer-api.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$KEY" -storepass "$PASS" -keypass "$PASS"
fi
if [ ! -f "$CRT" ]; then
  keytool -exportcert -rfc -alias backend -keystore "$KEY" -storepass "$PASS" -file "$CRT"
fi
if [ ! -f "$TRUST" ]; then
  keytool -importcert -noprompt -alias backend -file "$CRT" \
    -storetype PKCS12 -keystore "$TRUST" -storepass "$PASS"
fi

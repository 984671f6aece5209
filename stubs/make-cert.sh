#!/usr/bin/env bash
# Build step (Maven, generate-test-resources): makes the stub server's key and a trust store that
# trusts only it, for every host in stubs/hosts. Nothing binary is kept in git.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext "SAN=$san,ip:127.0.0.1" -keystore "$dir/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/stub.p12" -storepass changeit -rfc -file "$dir/stub.pem"
keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit

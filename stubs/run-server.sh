#!/usr/bin/env bash
# Starts the stub server on its own: https://127.0.0.1:443 for every host in stubs/hosts (port 443
# needs root). A client reaches it by the hosts file and the trust store that the build makes:
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/stub/classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:$(cat target/stub/classpath.txt)" -Dstub.root=. stubserver.StubServer

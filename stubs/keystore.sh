#!/bin/sh
# Makes the self-signed key that stubs/java/stubs/StubServer.java presents on https, for every
# name in stubs/hosts. The same file is the test JVM's javax.net.ssl.trustStore (pom.xml), so
# the app's https calls to those names trust the stand-in.  Usage: stubs/keystore.sh <file>
set -e
dir=$(dirname "$0")
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$dir/hosts")ip:127.0.0.1
rm -f "$1"
mkdir -p "$(dirname "$1")"
${JAVA_HOME:+$JAVA_HOME/bin/}keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass stubpass \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" 2>&1

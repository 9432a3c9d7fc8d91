#!/usr/bin/env bash
# Runs example/Example.java against a fresh SoftHSM2 token (PIN 1234) made in a folder of its own.
# Build and install first: mvn -B -q install -DskipTests
# Usage: example/run.sh <PIN> <message>
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
dir=$(mktemp -d)
export SOFTHSM2_CONF=$dir/softhsm2.conf
mkdir "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label example --so-pin 5678 --pin 1234 > /dev/null
# TokenSerialNumber also finds a token by its label
printf 'ch.keyon.security.provider.pkcs11.ModuleName=/usr/lib/softhsm/libsofthsm2.so\nch.keyon.security.provider.pkcs11.TokenSerialNumber=example\n' > "$dir/pkcs11.properties"
(cd "$top" && mvn -q -B -pl 001_pkcs11 dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$dir/classpath" > /dev/null)
classpath="$(cat "$dir/classpath"):$top/001_pkcs11/target/pkcs11-1.0-SNAPSHOT.jar:$top/002_proxy/target/proxy-1.0-SNAPSHOT.jar"
java --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED -cp "$classpath" \
    "$top/example/Example.java" "$dir/pkcs11.properties" "$1" "$2"

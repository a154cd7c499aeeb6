#!/usr/bin/env bash
# Stand-in, not the real server's keys: makes the test PKI for stubs/SsoServer.java and the example.
# Usage: bash stubs/pki.sh DIR
# DIR gets root.pem (the root CA) and, each issued by that root: server.p12 (TLS, SAN localhost and
# 127.0.0.1), client.p12 (the client's TLS key, alias client) and signer.p12 (the token signer).
# Every store's password is changeit.
set -euo pipefail
dir=$1
mkdir -p "$dir"
cd "$dir"
rm -f ./*.p12 ./*.pem
store=(-storetype PKCS12 -storepass changeit)

keytool -genkeypair -alias root -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in Root CA" \
  -ext bc:c -keystore root.p12 "${store[@]}"
keytool -exportcert -rfc -alias root -keystore root.p12 "${store[@]}" > root.pem

issue() { # name, distinguished name, extra keytool -gencert options
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -dname "$2" -keystore "$1.p12" "${store[@]}"
  keytool -certreq -alias "$1" -keystore "$1.p12" "${store[@]}" \
    | keytool -gencert -rfc -alias root -keystore root.p12 "${store[@]}" "${@:3}" > "$1.pem"
  keytool -importcert -noprompt -alias root -file root.pem -keystore "$1.p12" "${store[@]}"
  keytool -importcert -alias "$1" -file "$1.pem" -keystore "$1.p12" "${store[@]}"
}
issue server "CN=localhost" -ext san=dns:localhost,ip:127.0.0.1
issue client "CN=Stand-in Client"
issue signer "CN=Stand-in Token Signer"

#!/usr/bin/env bash
# Stand-in, not the real server's keys: makes the test PKI for stubs/SsoServer.java and the example.
# Usage: bash stubs/pki.sh DIR
# DIR gets root.pem (the root CA) and, each issued by that root: server.p12 (TLS, SAN localhost and
# 127.0.0.1), client.p12 (the client's TLS key, alias client) and signer.p12 (the token signer), and
# chain.pem, the signer's chain that the stand-in serves. Chains to refuse: stray.pem, a signer and the
# client's end-entity certificate that issued it, and lapsed.pem, a signer and the expired CA that
# issued it. Every store's password is changeit.
set -euo pipefail
dir=$1
mkdir -p "$dir"
cd "$dir"
rm -f ./*.p12 ./*.pem
store=(-storetype PKCS12 -storepass changeit)

keytool -genkeypair -alias root -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in Root CA" \
  -ext bc:c -keystore root.p12 "${store[@]}"
keytool -exportcert -rfc -alias root -keystore root.p12 "${store[@]}" > root.pem

sign() { # name, distinguished name, issuer, extra keytool -gencert options
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -dname "$2" -keystore "$1.p12" "${store[@]}"
  keytool -certreq -alias "$1" -keystore "$1.p12" "${store[@]}" \
    | keytool -gencert -rfc -alias "$3" -keystore "$3.p12" "${store[@]}" "${@:4}" > "$1.pem"
}
issue() { # name, distinguished name, extra keytool -gencert options
  sign "$1" "$2" root "${@:3}"
  keytool -importcert -noprompt -alias root -file root.pem -keystore "$1.p12" "${store[@]}"
  keytool -importcert -alias "$1" -file "$1.pem" -keystore "$1.p12" "${store[@]}"
}
issue server "CN=localhost" -ext san=dns:localhost,ip:127.0.0.1
issue client "CN=Stand-in Client"
issue signer "CN=Stand-in Token Signer"
cat signer.pem root.pem > chain.pem
issue lapsed-ca "CN=Stand-in Lapsed CA" -ext bc:c -startdate -3d -validity 1
sign stray "CN=Stand-in Token Signer" client
sign lapsed "CN=Stand-in Token Signer" lapsed-ca

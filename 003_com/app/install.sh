#!/bin/sh
# Lays out the install folder of the desktop tool (com.belnozo.run.MainClass) in 003_com/target, the
# folder that holds target/classes: resource/appdata.properties, the application data folder
# appdata/ (log4j2.properties, oem_mappings.json, application.properties pointing the updater at the
# update-server stand-in on localhost:8443; config.properties is written by the program on its
# first start), the key pair of the local HTTPS server in keys/ (made here with openssl, new for
# every install folder, never committed), the Bluetooth pairing stand-in in bluetooth/ and the
# runtime class path in classpath.txt (no test jars).
# Run it after "mvn -B -f 003_com/pom.xml package -DskipTests"; then start the program from
# 003_com/target (see the README).
set -e
MOD=$(cd "$(dirname "$0")/.." && pwd)
T="$MOD/target"
mkdir -p "$T/resource" "$T/appdata/resource" "$T/keys"
cp "$MOD/app/resource/appdata.properties" "$T/resource/"
cp "$MOD/app/appdata/resource/application.properties" "$MOD/app/appdata/resource/oem_mappings.json" "$T/appdata/resource/"
# a log4j2.properties that the program has already rewritten is kept
[ -f "$T/appdata/resource/log4j2.properties" ] || cp "$MOD/app/appdata/resource/log4j2.properties" "$T/appdata/resource/"
if [ ! -f "$T/keys/localhost.pem" ] || [ ! -f "$T/keys/localhost-key.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
    -keyout "$T/keys/localhost-key.pem" -out "$T/keys/localhost.pem" 2>/dev/null
  chmod 600 "$T/keys/localhost-key.pem"
fi
# the stand-in of the Bluetooth pairing program (stubs/bluetooth-pairing), with one device in range
mkdir -p "$T/bluetooth"
cp "$MOD/../stubs/bluetooth-pairing/BluetoothDevicePairing.exe" "$T/bluetooth/"
mvn -B -q -f "$MOD/../stubs/bluetooth-pairing/pom.xml" package -DskipTests
cp "$MOD/../stubs/bluetooth-pairing/target/stubs-bluetooth-pairing-1.0-SNAPSHOT.jar" "$T/bluetooth/stubs-bluetooth-pairing.jar"
[ -f "$T/bluetooth/devices.txt" ] || echo "00:11:22:33:44:55|Scanner stand-in|Bluetooth|None" > "$T/bluetooth/devices.txt"
mvn -B -q -f "$MOD/pom.xml" dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$T/classpath.txt"
echo "install folder ready: $T"

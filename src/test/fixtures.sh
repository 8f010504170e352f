#!/bin/sh
# Test fixtures under $1: a hosts file sending the names the code dials to 127.0.0.1, a TLS
# key and truststore for them, a tiny APK signed by our key and by another one.
set -eu
out=$1
[ -f "$out/done" ] && exit 0
mkdir -p "$out/apk/res/values"
cd "$out"
NAMES="cp.cloudflare.com speed.cloudflare.com ifconfig.me ipinfo.io api.ipify.org ya.ru github.com cdn.jsdelivr.net fonts.gstatic.com portkey.test mirror.test panel.test witness.test"
: > hosts
san=""
for n in $NAMES; do echo "127.0.0.1 $n" >> hosts; san="$san,dns:$n"; done
echo "127.0.0.1 localhost" >> hosts
keytool -genkeypair -keystore tls-server.jks -storepass storepass -keypass storepass -alias tls \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cp.cloudflare.com" -ext "SAN=${san#,}" >/dev/null 2>&1
keytool -exportcert -keystore tls-server.jks -storepass storepass -alias tls -file tls-server.der >/dev/null 2>&1
keytool -importcert -noprompt -keystore tls-trust.jks -storepass storepass -alias tls -file tls-server.der >/dev/null 2>&1
cat > apk/AndroidManifest.xml <<'X'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="app.portkey" android:versionCode="37" android:versionName="3.7">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/>
    <application android:label="x"/>
</manifest>
X
echo '<resources><string name="app_name">x</string></resources>' > apk/res/values/strings.xml
aapt package -f -M apk/AndroidManifest.xml -S apk/res -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
for who in signer other; do
  keytool -genkeypair -keystore $who.jks -storepass storepass -keypass storepass -alias $who \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$who" >/dev/null 2>&1
  keytool -exportcert -keystore $who.jks -storepass storepass -alias $who -file $who.der >/dev/null 2>&1
  cp unsigned.apk $who.apk
  apksigner sign --v4-signing-enabled false --ks $who.jks --ks-pass pass:storepass --ks-key-alias $who $who.apk
done
touch done

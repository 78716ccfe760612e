#!/usr/bin/env bash
# Makes what the update server stand-in serves, at build time (no binary is committed):
#   OUT/signer.p12        the release signing key (its certificate is the installed app's too);
#   OUT/server.p12        a TLS key whose certificate is made for the update host (and its CDN subdomains);
#   OUT/trust.p12         a trust store holding that TLS certificate, for the JVM;
#   OUT/site/android/     update.json, app-10001.apk (su.lorbetro.app, versionCode 10001) and
#                         foreign-10001.apk (another package), both linked with aapt and signed
#                         with jarsigner (v1).
# Usage: tools/update-site.sh OUT   (called by Maven in generate-test-resources)
set -euo pipefail
OUT=${1:?output folder}
HOST=dl.update-host.example
PASS=changeit
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$OUT/site/android/update.json" ] && exit 0
rm -rf "$OUT" && mkdir -p "$OUT/site/android" "$OUT/apk"

keytool -genkeypair -keystore "$OUT/signer.p12" -storetype PKCS12 -storepass "$PASS" -alias signer \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=PrimeTime release" 2>/dev/null
keytool -genkeypair -keystore "$OUT/server.p12" -storetype PKCS12 -storepass "$PASS" -alias server \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$HOST" -ext "SAN=dns:$HOST,dns:*.update-host.example" 2>/dev/null
keytool -exportcert -keystore "$OUT/server.p12" -storepass "$PASS" -alias server -rfc -file "$OUT/server.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass "$PASS" \
	-alias server -rfc -file "$OUT/server.cer" 2>/dev/null

apk() { # package name, output file
	cat > "$OUT/apk/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$1"
    android:versionCode="10001" android:versionName="1.0.1">
    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="34" />
    <application android:hasCode="false" />
</manifest>
MANIFEST
	aapt package -f -M "$OUT/apk/AndroidManifest.xml" -I "$FRAMEWORK" -F "$OUT/apk/unsigned.apk"
	jarsigner -keystore "$OUT/signer.p12" -storepass "$PASS" -sigalg SHA256withRSA -digestalg SHA-256 \
		-signedjar "$2" "$OUT/apk/unsigned.apk" signer >/dev/null
}
apk su.lorbetro.app "$OUT/site/android/app-10001.apk"
apk com.example.other "$OUT/site/android/foreign-10001.apk"

APK="$OUT/site/android/app-10001.apk"
cat > "$OUT/site/android/update.json" <<JSON
{
  "versionCode": 10001,
  "versionName": "1.0.1",
  "apkUrl": "https://$HOST/android/app-10001.apk",
  "sha256": "$(sha256sum "$APK" | cut -d' ' -f1)",
  "size": $(stat -c %s "$APK"),
  "notes": "Stand-in update made by tools/update-site.sh"
}
JSON

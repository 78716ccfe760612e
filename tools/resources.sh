#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac, with Debian's aapt (v1):
# unpacks the AARs that Maven copied (classes onto the class paths, res into the link),
# assembles the assets (app, Capacitor's native bridge, the web app stand-in as public/),
# links all resources into target/resources.ap_ and writes the libraries' R classes.
# Called by Maven in generate-sources; see pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar/x" "$T/generated-sources/aapt" "$T/assets"
mkdir -p "$T/aar/x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res=() packages=(com.getcapacitor.android)
for aar in "$T"/aar/main/*.aar; do
	dir="$T/aar/x/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
	if [ -d "$dir/res" ]; then
		# aapt v1 wants ids as items.
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
for aar in "$T"/aar/test/*.aar; do
	dir="$T/aar/x/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/test-classes"
done

mkdir -p "$T/assets/public"
cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
cp -r stubs/web/. "$T/assets/public/"

aapt package -f -x -M stubs/android-lstar/AndroidManifest.xml -S stubs/android-lstar/res \
	-I "$FRAMEWORK" -F "$T/android-lstar.apk"
# aapt warns once per use of the stand-in's attribute id beyond framework-res's table; drop those.
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" \
	-I "$FRAMEWORK" -I "$T/android-lstar.apk" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$T/generated-sources/aapt" -F "$T/resources.ap_" 2>&1 | sed '/ResourceType W/d' >&2
# The app's own R.java is committed with these very ids (pinned by res/values/public.xml).
rm "$T/generated-sources/aapt/su/lorbetro/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=su.lorbetro.app
CONFIG

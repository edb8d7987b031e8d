#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the support library AARs, makes R.java and
# the resource apk with aapt, builds the scan engine stand-in (libsce), makes the update server
# stand-in's key and tells Robolectric where the manifest, assets and resources are.
# Usage: prepare.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME_DIR=$1
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" "$T/native"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  # androidx.test parts come only with Robolectric, so their classes stay with the tests
  case "$name" in androidx.test*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o "$T/native/libsce.so" stubs/sce/sce.c

# key and certificate of the update server stand-in for the app's two update hosts
rm -f "$T/update-server.p12"
"$JAVA_HOME_DIR/bin/keytool" -genkeypair -keystore "$T/update-server.p12" -storetype PKCS12 \
  -storepass update-server -alias update-server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=updates.vendor.example -ext SAN=dns:updates.vendor.example,dns:vdb-updates.example 2>/dev/null

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/android/resources.ap_
EOF

#!/bin/bash
# Makes R.java and the resource package with Debian's aapt, the AIDL interfaces with Debian's aidl,
# and the properties file that tells Robolectric where both are.
set -e
cd "$(dirname "$0")"
out="$1"
gen="$out/generated-sources/android"
mkdir -p "$gen" "$out/test-config/com/android/tools"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o"$gen" "$f"
done
cat > "$out/test-config/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
P

#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes.jar on the class paths, makes R with
# Debian's aapt and the resource apk that Robolectric loads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [[ $name == monitor-* || $name == espresso-* ]] && dest=$T/test-classes
  unzip -qo "$aar" classes.jar -d "$T/aar-res/$name" 2>/dev/null && unzip -qo "$T/aar-res/$name/classes.jar" -x 'META-INF/*' -d "$dest"
  if unzip -qo "$aar" 'res/*' -d "$T/aar-res/$name" 2>/dev/null; then
    res_args+=(-S "$T/aar-res/$name/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview:androidx.fragment:androidx.vectordrawable
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.syleza.qg
EOF

#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path and links the app's resources with the AARs'
# through Debian's aapt: R for the app and each library package, and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  name=$(basename "$a" .aar) d="$t/aar/$name"
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  out="$t/classes"
  case "$name" in *.monitor|*.espresso-idling-resource) out="$t/test-classes";; esac  # Robolectric's
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/tflow.ap_" -A src/main/assets
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/tflow.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.lorlavio.tflow
PROPS

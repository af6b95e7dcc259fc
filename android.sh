#!/usr/bin/env bash
# What Maven has no plugin for (run by maven-antrun-plugin in generate-resources):
# AAR classes onto the class paths, one aapt v1 resource link, Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; X=$T/aar/x; GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Each AAR's classes.jar (and bundled libs/*.jar) into the output folder of its scope.
classes() { # $1 aar, $2 output folder
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" classes.jar 'libs/*.jar' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; return 0
}
for a in "$T"/aar/test/*.aar; do classes "$a" "$T/test-classes"; done

res=(); pkgs=()
for a in "$T"/aar/main/*.aar; do
  classes "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  pkgs+=("$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  unzip -qo "$a" 'res/*' -d "$d" 2>/dev/null || true
  [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] || continue
  # aapt v1 knows no <id name=…/>; android:lStar is API 31, past framework-res 29.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_" -J "$GEN"
rm "$GEN/io/callevan/popravim/R.java" # the checked-in R.java stays

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=io.callevan.popravim
P

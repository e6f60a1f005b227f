#!/usr/bin/env bash
# AAR glue for a plain Maven build (run by exec-maven-plugin in generate-sources, cwd = ${basedir}):
# unzip AAR classes onto the class path, compile app + AAR res with aapt, point Robolectric at the result.
set -euo pipefail; shopt -s nullglob
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res) pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  n=$(basename "$aar" .aar) out=$T/classes d=$T/aar/$n
  if [[ $aar == */test/* ]]; then [[ -e $T/aars/main/$n.aar ]] && continue; out=$T/test-classes; fi
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -x 'META-INF/*' -d "$out" 2>/dev/null; done
  if [[ $out == "$T/classes" && -n $(ls -A "$d/res" 2>/dev/null) ]]; then
    res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.fentevio.mbe.ebox
EOF

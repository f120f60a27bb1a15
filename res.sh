#!/usr/bin/env bash
# Links the app's resources with those of its AARs: R classes for the app, the SDK and each AAR package, and the resource APK Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target; gen=$out/generated-sources/r; mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
args=(); pkgs=(com.bradania.android.sdk)
for a in $out/aar/*.aar; do
  d=${a%.aar}; sum=$(cksum < "$a")
  # unzip again when the AAR changed (another version)
  if [ "$(cat "$d/.sum" 2>/dev/null)" != "$sum" ]; then
    rm -rf "$d"; unzip -qo "$a" classes.jar "res/*" AndroidManifest.xml -d "$d" 2>/dev/null || true; echo "$sum" > "$d/.sum"
  fi
  if [ -d "$d/res" ]; then
    # aapt reads <item type="id"> where newer AARs write <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$d/res")
  fi
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -f "$d/classes.jar" ] && (cd $out/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.norvirex.streaming
P

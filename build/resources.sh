#!/usr/bin/env bash
# Builds target/resources.apk with Debian's aapt from src/main/res and the unpacked AARs' resources,
# generates the library packages' R classes, and puts each AAR's classes.jar on the class path.
# The app keeps its own R.java (res/values/public.xml pins its numbers), so aapt's R for it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aapt" "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  [ "$name" = monitor ] && out="$T/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    res_args+=(-S "$T/aar-res/$name")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>
find "$T/aar-res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# material's time picker and clock layouts need constraintlayout, which the app does not use
grep -rlE 'constraint|material_timepicker_ok_button|material_clock_period_am_button' "$T/aar-res" --include='*.xml' \
  | grep -v '/values' | xargs -r rm -f

# framework-res.apk is API 29, which has no foregroundServiceType "health": aapt gets the manifest without it
sed 's/ android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$T/generated-sources/r/com/example/tarbiatbadani/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.tarbiatbadani
EOF

#!/usr/bin/env bash
# Resource step of the build (phase generate-sources): unpacks the AARs that Maven copied to
# target/aar-files, merges their classes for the class paths, runs Debian's aapt over the app's
# res and the AARs' res to make R (app and each AAR package) and the resource package, and writes
# the test_config.properties that Robolectric reads.
set -euo pipefail
framework=$1
t=${2:-target}
cd "$(dirname "$0")/.."
t=$(realpath --relative-to=. "$t")

mkdir -p $t/aars $t/aar-classes $t/generated-sources/r $t/robolectric-config/com/android/tools
for aar in $t/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$t/aars/$name" ]; then
    unzip -q -o "$aar" -d "$t/aars/$name"
    for jar in "$t/aars/$name"/classes.jar "$t/aars/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/aar-classes
    done
  fi
done
res=(-S src/main/res)
pkgs=()
for dir in $t/aars/*/; do
  case "$(basename "$dir")" in com.android.support.*) continue ;; esac  # classes only (the old support library)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$pkg")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" "${res[@]}" "${assets[@]}" \
  -M src/main/AndroidManifest.xml -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_
base=$(pwd)
cat > $t/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.alvolia.andrapp
PROPS

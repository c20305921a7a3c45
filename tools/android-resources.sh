#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the AARs' classes on the class
# paths, compiles the app's and the libraries' resources with Debian's aapt into one resource apk,
# and tells Robolectric where it is. Maven itself puts no AAR on a class path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/android" "$t/tmp"

unpack() { # $1 folder of AARs, $2 class output
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/unpacked/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aar/main" "$t/classes"
for aar in "$t/aar/test"/*.aar; do
  if [ -f "$t/aar/main/$(basename "$aar")" ]; then rm "$aar"; fi
done
unpack "$t/aar/test" "$t/test-classes"

res=(-S "$root/src/main/res")
packages=()
for aar in "$t/aar/main"/*.aar; do
  dir="$t/aar/unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$t/generated-sources/aapt" --extra-packages "$extra" -F "$t/android/resources.ap_"
# The app's own R.java (with its fixed ids, kept by res/values/public.xml) stays in src/main/java.
rm -f "$t/generated-sources/aapt/com/evnezo/network/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=com.evnezo.network
PROPS

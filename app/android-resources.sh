#!/usr/bin/env bash
# Links the app's resources with those of every AAR (copied by maven-dependency-plugin into
# target/aars/, unpacked here into target/aar/<artifact>/) using aapt against the Android 10
# (API 29) framework from Debian, as the old aapt-based Gradle builds did:
#   target/generated-sources/r/**/R.java   R for the app package and for each library package,
#                                          all with the same merged ids (compiled by kotlinc/javac)
#   target/android/resources.ap_           binary resources + manifest, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
BASEDIR=${1:?module basedir}
OUT=${2:?build directory}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

GEN=$OUT/generated-sources/r
rm -rf "$GEN" "$OUT/android"; mkdir -p "$GEN" "$OUT/android" "$OUT/test-classes/com/android/tools"

res_args=(-S "$BASEDIR/src/main/res")      # the app's own res/ comes first: it wins over the libraries'
asset_args=(); [ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
pkgs=()
rm -rf "$OUT/aar"
for aar in "$OUT"/aars/*.aar; do
  d=$OUT/aar/$(basename "$aar" .aar); mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -qo "$aar" -d "$d"; else (cd "$d" && jar xf "$aar"); fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ] && continue    # declares no resources: needs no R class
  # aapt (v1) rejects a format on android: attributes in declare-styleable (aapt2 allows it)
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
    -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
    -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
  res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" eu.dordetix.app cz.jalmevel.et_kutils | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/android/resources.ap_"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R for $APP_PKG and ${#pkgs[@]} library packages"

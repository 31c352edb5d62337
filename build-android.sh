#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (listed in aars.txt / test-aars.txt, in Maven's order), puts their
# classes on the class paths, and runs aapt over the app's and the AARs' res/ to make R and the
# resource package Robolectric reads. Argument: the build directory.
set -euo pipefail
BUILD="$1"
ROOT="$(cd "$(dirname "$0")" && pwd)"
AARS="$BUILD/aars"
rm -rf "$AARS" "$BUILD/generated-sources/r"
mkdir -p "$AARS" "$BUILD/classes" "$BUILD/test-classes/com/android/tools" "$BUILD/generated-sources/r"

RES_ARGS=()
PACKAGES=()
n=0
unpack() {  # $1 aar, $2 classes folder
  n=$((n + 1))
  local dir="$AARS/$n-$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ "$2" = "$BUILD/classes" ]; then
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}

IFS=':' read -r -a MAIN <<< "$(cat "$BUILD/aars.txt")"
for aar in "${MAIN[@]}"; do [ -n "$aar" ] && unpack "$aar" "$BUILD/classes"; done
IFS=':' read -r -a TEST <<< "$(cat "$BUILD/test-aars.txt")"
for aar in "${TEST[@]}"; do
  case ":$(cat "$BUILD/aars.txt"):" in *":$aar:"*) ;; *) [ -n "$aar" ] && unpack "$aar" "$BUILD/test-classes" ;; esac
done

EXTRA=$(printf '%s:' "${PACKAGES[@]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${EXTRA%:}" -J "$BUILD/generated-sources/r" -F "$BUILD/resources.ap_"

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.app.liveweatherlite
EOF

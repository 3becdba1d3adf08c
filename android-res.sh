#!/usr/bin/env bash
# Helper called by Maven (generate-sources): puts the classes of the unpacked AARs on the class paths,
# compiles resources with aapt (R.java for the app and every AAR package + a resource apk) and
# writes the Robolectric build-system config that points at them.
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?build dir}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res 10.0.0 = API 29
MANIFEST=$BASE/src/main/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-res.sh: installing aapt android-framework-res unzip" >&2
    (apt-get install -y -qq aapt android-framework-res unzip || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip; }) >/dev/null
  else
    echo "android-res.sh: need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
  fi
fi

# Maven copied the .aar files (target/aars: main, target/test-aars: test-only). Unzip each into
# target/<dir>/x/<name>/, then its classes.jar (+ libs/*.jar) into target/classes or target/test-classes.
unpack_aars() { # aars-dir dest
  local a d j
  [ -d "$1" ] || return 0
  mkdir -p "$2" "$1/x"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="$1/x/$(basename "$a" .aar)/"
    rm -rf "$d"; unzip -q -o "$a" -d "$d"
    # aapt (v1) does not know aapt2's <id name=".."/> shorthand
    [ -d "${d}res" ] && find "${d}res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  done
  return 0
}
unpack_aars "$TARGET/aars" "$TARGET/classes"
unpack_aars "$TARGET/test-aars" "$TARGET/test-classes"

# resources: app res first (wins), then every AAR res dir as overlay
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$TARGET"/aars/x/*/ "$TARGET"/test-aars/x/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    RES_ARGS+=(-S "${d}res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && EXTRA+=("$p")
  fi
done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
IFS=: ; EXTRA_PKGS="${EXTRA[*]}"; unset IFS
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$EXTRA_PKGS" \
  -F "$TARGET/app-resources.apk"

# Robolectric reads this from the test class path (binary resources mode)
CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/app-resources.apk
android_custom_package=$PKG
PROPS

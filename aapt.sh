#!/usr/bin/env bash
# Runs from maven-antrun at generate-sources (cwd = project basedir), after maven-dependency-plugin
# copied the AARs to target/aar-files/{main,test}/.
#  1. unzips each AAR to target/aar/<group.artifact-version>/
#  2. explodes main AARs' classes.jar into target/classes, test-only AARs' into target/test-classes
#  3. aapt: R.java for the app + every AAR package, and the linked resource APK target/resources.ap_
#  4. writes com/android/tools/test_config.properties (read by RobolectricTestRunner) to target/test-classes
set -euo pipefail
BASE="$(pwd)"
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

xtract() { # zip destdir   (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

RES_ARGS=(-S "$BASE/src/main/res")   # app first = highest priority; AARs are overlays
PKGS=()
for a in "$T"/aar-files/test/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ -f "$T/aar-files/main/$n.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  rm -rf "$d"; xtract "$a" "$d"
  if [ -f "$d/classes.jar" ]; then xtract "$d/classes.jar" "$dest"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=org.elrazo.packmoney
P
echo "aapt.sh: $(( ${#RES_ARGS[@]} / 2 )) res dirs; R.java for org.elrazo.packmoney + $EXTRA"

#!/usr/bin/env bash
# Unpacks the support library AARs (classes into classes/, test-only AARs into test-classes/),
# runs Debian's aapt over the app's and the AARs' resources to make R and resources.ap_, and
# writes the test_config.properties that tells Robolectric where they are.
# Usage: resources.sh BUILD_DIR (run from the project root by Maven).
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/aar"
for aar in "$B"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$B/aar/$name"
    out="$B/test-classes"
    [ -f "$B/aars/main/$name.aar" ] && out="$B/classes"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
    fi
done
SARGS=()
PKGS=()
for aar in "$B"/aars/main/*.aar; do
    dir="$B/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    SARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$ROOT/src/main/res" "${SARGS[@]}" \
    -A "$ROOT/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J "$B/generated-sources/r" \
    -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.talmebex.music.smratdev
EOF

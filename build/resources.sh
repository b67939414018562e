#!/bin/bash
# Makes R.java and target/resources.ap_ with Debian's aapt (run by Maven in generate-sources).
# Each .aar in target/aar/ is unzipped: its classes go to target/classes, its res/ to aapt.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/generated-sources/r target/classes
RES="-S src/main/res"
PKGS=""
for aar in target/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    name="$(basename "$dir")"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$name.aar")
    [ "$name" = monitor ] && continue
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../aar/$name/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
EXTRA=""
[ -n "$PKGS" ] && EXTRA="--extra-packages ${PKGS#:}"
aapt package -f -m --auto-add-overlay $EXTRA -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_

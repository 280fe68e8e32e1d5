#!/bin/bash
# Compiles src/main/res with the AARs' res into R classes (final ids) and a resource apk for Robolectric,
# and puts the AARs' classes.jar contents into the classes folder. Called by Maven: aapt.sh <build dir>.
set -e
cd "$(dirname "$0")/.."
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/test-config/com/android/tools"

# unpack <aar> <folder> <classes folder>: once per new AAR, its files into folder and its classes into classes folder.
unpack() {
    local stamp="$3/.aar-$(basename "$1" .aar)"
    [ "$stamp" -nt "$1" ] && return 1
    rm -rf "$2" && mkdir -p "$2" && (cd "$2" && jar xf "$1")
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$3" && jar xf "$jar")
    done
    rm -rf "$3/META-INF"
    touch "$stamp"
}

RES=(-S src/main/res)
PKGS=com.zalvolia.my
for f in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$f" .aar)"
    unpack "$f" "$d" "$T/classes" || true
    if [ -d "$d/res" ] && [ ! -f "$d/.patched" ]; then
        # This aapt predates `<id name=".."/>` in values and the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="\([^"]*\)"[^>]*></id>#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' \
            -e '/name="android:lStar"/d' {} +
        touch "$d/.patched"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
    fi
done
# Robolectric's own AARs (androidx.test) only go on the test classpath.
for f in "$T"/aar-test-files/*.aar; do
    [ -f "$f" ] && { unpack "$f" "$T/aars-test/$(basename "$f" .aar)" "$T/test-classes" || true; }
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_" 2>&1 \
    | { grep -v "nothing matches overlay file" || true; }
[ "${PIPESTATUS[0]}" = 0 ]
# androidx.core reads ColorStateListItem_android_lStar, dropped above: it gets the index of the library's own lStar.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | xargs -r sed -i -E \
    's#^( *public static final int )ColorStateListItem_lStar( *= *[0-9]+;)#&\n\1ColorStateListItem_android_lStar\2#'
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.pritelin
PROPS

#!/bin/bash
# Compiles src/main/res with the AARs' res into R classes (final ids) and a resource apk for Robolectric,
# and puts the AARs' classes.jar contents into the classes folder. Called by Maven: aapt.sh <build dir>.
set -e
cd "$(dirname "$0")/.."
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-config/com/android/tools"
RES=(-S src/main/res)
PKGS=com.zalvolia.my
for f in "$T"/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    d="$T/aars/$name/"
    if [ ! "$T/classes/.aar-$name" -nt "$f" ]; then
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
        for jar in "$d"classes.jar "$d"libs/*.jar; do
            [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
        done
        rm -rf "$T/classes/META-INF"
        touch "$T/classes/.aar-$name"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        cp -r "$d/res" "$T/aar-res/$name"
        # This aapt predates `<id name=".."/>` in values and the API 31 attribute android:lStar.
        find "$T/aar-res/$name" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="\([^"]*\)"[^>]*></id>#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' \
            -e '/name="android:lStar"/d' {} +
        RES+=(-S "$T/aar-res/$name")
        [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
    fi
done
# Robolectric's own AARs (androidx.test) only go on the test classpath.
mkdir -p "$T/test-classes"
for f in "$T"/aar-test-files/*.aar; do
    [ -f "$f" ] || continue
    name=$(basename "$f" .aar)
    if [ ! "$T/test-classes/.aar-$name" -nt "$f" ]; then
        rm -rf "$T/aars-test/$name" && mkdir -p "$T/aars-test/$name" && (cd "$T/aars-test/$name" && jar xf "$f")
        (cd "$T/test-classes" && jar xf "$T/aars-test/$name/classes.jar")
        rm -rf "$T/test-classes/META-INF"
        touch "$T/test-classes/.aar-$name"
    fi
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

#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run by the build (pom.xml, generate-sources) with the
# build folder as its argument:
#  1. unpacks each AAR's classes into the class folders (main or test scope),
#  2. makes R for the app and for each AAR's package, and the resource apk, with Debian's aapt,
#  3. writes the test_config.properties through which Robolectric finds that apk and the manifest,
#  4. builds the JNI stand-ins in stubs/native with gcc.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-res" "$out/generated-sources/r" "$out/native"

unpack() { # AAR, class folder; prints the AAR's res folder when it has resources
    local aar=$1 dest=$2 name dir
    name=$(basename "$aar" .aar)
    dir="$out/aar-res/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
    return 0
}

res_dirs=() packages=()
for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
done
for aar in "$out"/aars/test/*.aar; do
    [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
for dir in "$out"/aar-res/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <item type="id"/>, not <id/>, and knows no android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

gen="$out/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_dirs[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" -F "$out/resources.apk"
# androidx.core reads ColorStateListItem_android_lStar, which aapt v1 can't make: alias it to lStar.
find "$gen" -name R.java -exec sed -i \
    's|^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);|&\n\1public static \2int ColorStateListItem_android_lStar=\3;|' {} +

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.cysania.usbdisplay.SM77X
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$root"/stubs/native/*.c; do
    [ -f "$src" ] || continue
    gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$out/native/lib$(basename "$src" .c).so" "$src" -ljpeg -lpthread
done

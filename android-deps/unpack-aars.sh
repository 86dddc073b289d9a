#!/bin/sh
# Build helper, not part of the library. Unpacks the AndroidX AARs that maven-dependency-plugin
# copied into <target>/androidx, puts their classes and the plain AndroidX jars into this module's
# output, links the AARs' resources with the library manifest through Debian's aapt, compiles the R
# classes (AndroidX sets view tags with R ids at run time), and writes the test_config.properties
# through which Robolectric finds the manifest and the resources.
# Usage: unpack-aars.sh <target dir> <library manifest>
set -e
target=$1
manifest=$(realpath "$2")
classes=$target/classes
work=$target/aar
rm -rf "$work" "$target/r-src"
mkdir -p "$classes" "$work" "$target/r-src"
res_args=""
packages=""
for file in "$target"/androidx/*; do
    name=$(basename "$file")
    case "$name" in
    *.aar)
        dir=$work/${name%.aar}
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$file")
        (cd "$classes" && jar xf "$dir/classes.jar")
        if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
            # Debian's aapt is v1: it needs <id name="x"/> written as an id item, and it does not
            # know android:lStar (API 31).
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res_args="$res_args -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
        ;;
    *.jar)
        (cd "$classes" && jar xf "$file")
        ;;
    esac
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk $res_args \
    -J "$target/r-src" --extra-packages "${packages#:}" -F "$target/resources.ap_"
# shellcheck disable=SC2046
javac -nowarn -d "$classes" $(find "$target/r-src" -name '*.java')
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=dev.normelio.agent
PROPERTIES

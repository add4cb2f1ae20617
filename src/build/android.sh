#!/bin/sh
# Called by the pom before compiling: Maven puts no AAR on a class path, so this unpacks the
# classes.jar of each AAR in target/aar/main (into target/classes) and target/aar/test (into
# target/test-classes). Debian's aapt cannot read the AARs' aapt2-style resources, so the ids that
# the libraries' R.txt lists are declared in one generated values file; aapt then builds the
# resource package from the app's manifest, res and assets, and the libraries' R classes.
# Usage: android.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -e
base=$1; out=$2; fw=$3
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar/res/values" "$out/aar/gen"
ids="$out/aar/res/values/library_ids.xml"
echo '<resources>' > "$ids"
pkgs=""
for kind in main test; do
    dest="$out/classes"; [ $kind = test ] && dest="$out/test-classes"
    for a in "$out/aar/$kind"/*.aar; do
        unzip -p "$a" classes.jar > "$out/aar/classes.jar"
        unzip -qo "$out/aar/classes.jar" -d "$dest"
        [ $kind = main ] || continue
        names=$(unzip -p "$a" R.txt 2>/dev/null | awk '$2 == "id" { print $3 }')
        [ -n "$names" ] || continue
        for n in $names; do echo "    <item type=\"id\" name=\"$n\" />" >> "$ids"; done
        pkgs="$pkgs:$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
    done
done
echo '</resources>' >> "$ids"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$out/aar/res" -A "$base/src/main/assets" -I "$fw" \
    -F "$out/res.apk" -J "$out/aar/gen" --extra-packages "${pkgs#:}"
rm -f "$out/aar/gen/com/dallanix/shbudget/R.java"
javac -nowarn -d "$out/classes" $(find "$out/aar/gen" -name R.java)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dallanix.shbudget
PROPS

#!/usr/bin/env bash
# Puts the classes of the AARs that maven-dependency-plugin copied to target/aars on the class
# path (target/classes), links the app's resources with the support library's through Debian's
# aapt, which writes R for all four packages, and tells Robolectric where the manifest and the
# resource apk are.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
for f in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
done
res=()
for lib in appcompat-v7 support-compat coordinatorlayout; do
    res+=(-S "$(echo "$t"/aar/com.android.support.$lib-*/res)")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.belnelio.ppl_bletest
PROPS

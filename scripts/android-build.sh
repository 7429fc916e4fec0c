#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AAR dependencies that Maven copied,
# puts their classes beside the app's (test-only AARs beside the tests'), and makes R.java and the
# resources apk with Debian's aapt against the framework resources. Writes Robolectric's
# test_config.properties so tests read the binary resources.
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

# unpack AAR_FILE CLASSES_DIR: prints the folder the AAR was unpacked to
unpack() {
    local dir="$out/aar/$(basename "$1" .aar)"
    local marker="$2/META-INF/aar/$(basename "$1")"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -f "$marker" ]; then
        unzip -qo "$dir/classes.jar" -d "$2"
        mkdir -p "$(dirname "$marker")" && touch "$marker"
    fi
    echo "$dir"
}

args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res")
for aar in "$out"/aars-main/*.aar; do
    dir=$(unpack "$aar" "$out/classes")
    if [ -d "$dir/res" ]; then
        args+=(-S "$dir/res")
    fi
done
for aar in "$out"/aars-test/*.aar; do
    if [ ! -f "$out/aars-main/$(basename "$aar")" ]; then
        unpack "$aar" "$out/test-classes" > /dev/null
    fi
done
if [ -d "$base/src/main/assets" ]; then
    args+=(-A "$base/src/main/assets")
fi
args+=(-I "$framework" -J "$out/generated-sources/r" -F "$out/resources.apk")
args+=(--extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.cardview:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material:com.getbase.floatingactionbutton)
aapt "${args[@]}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=pl.com.ralnonix.android
CONFIG

#!/usr/bin/env bash
# The Android step of the Maven build (antrun runs it in generate-sources, from the project folder).
# Maven puts no AAR on a class path, so every AAR of the dependency closure is unpacked here: its
# classes.jar into the class output, its res and manifest beside the AARs. Debian's aapt then links
# the project's and the libraries' resources, as an Android build does, into R for the project's
# packages and for each library package, and into the resource apk (assets inside) that Robolectric
# loads.
# Usage: android-resources.sh AAR_DIR CLASSES_DIR GEN_DIR APK
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
work=$aars-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$classes"
res=()
packages=com.landenex.android.share:com.landenex.android.lib
for aar in "$aars"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    # unzip exits 11 when an AAR lacks one of the names
    unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$dir" || [ $? -eq 11 ]
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt reads neither aapt2's <id> tag nor attributes newer than its framework (lStar, API 31)
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R stands in the sources with its own ids
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then
        packages=$packages:$package
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F "$apk"

#!/usr/bin/env bash
# Resource step: unpacks the AARs and apklibs that maven-dependency-plugin copied to target/aars,
# puts their classes in target/classes, and runs Debian's aapt over src/main/res and their res/,
# writing R.java for the app and each library package and the packed resources Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar $t/aars/*.apklib; do
    [ -e "$a" ] || continue
    d=${a%.*}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ "${a##*.}" = aar ] && for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -d $t/classes
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    # Each library whose classes read an R of their own gets one.
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# Of the ViewPagerIndicator apklib's sources only the indicator the app uses is built: the others
# (IcsLinearLayout) no longer compile against today's LinearLayout.
v=$t/aars/com.viewpagerindicator.library-2.4.1/src/com/viewpagerindicator
mkdir -p $t/generated-sources/vpi/com/viewpagerindicator
cp $v/TitlePageIndicator.java $v/PageIndicator.java $t/generated-sources/vpi/com/viewpagerindicator/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=su.normedex.sovietkate
PROPS

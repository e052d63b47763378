#!/usr/bin/env bash
# Unpacks the AARs and the apklib that maven-dependency-plugin copied to target/aars, puts the AARs' classes into
# target/classes, and runs aapt: R.java for the app and every library with resources, and the resource package that
# Robolectric loads through com/android/tools/test_config.properties.
set -e
framework=$1
top=$(pwd)
t=$top/target
mkdir -p "$t/aar" "$t/classes" "$t/gen" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in "$t"/aars/*.apklib; do
  [ -e "$f" ] || continue
  if [ ! -d "$t/apklib" ]; then
    mkdir -p "$t/apklib" && unzip -qo "$f" -d "$t/apklib"
    # LinearLayout.hasDividerBeforeChildAt is public in the SDK the app compiles against
    sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' \
      "$t/apklib/src/com/viewpagerindicator/IcsLinearLayout.java"
  fi
  res+=(-S "$t/apklib/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/apklib/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/gen" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=ru.pellario.android
PROPS

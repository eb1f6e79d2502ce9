#!/usr/bin/env bash
# Run by Maven (generate-sources) from target/: unpacks the support libraries' AARs onto the class
# paths, links the app's and the libraries' resources with aapt into R classes and a resource APK,
# and writes the test_config.properties through which Robolectric finds the app.
# Arguments: the project's folder, the folder for the generated R sources.
set -e
base=$1
rdir=$2
unpack() { # unpack <aar folder> <classes folder>
  for aar in aar/$1/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
mkdir -p classes test-classes/com/android/tools
unpack main classes
unpack test test-classes
res=()
for r in aar/main/*/res; do
  if [ -n "$(ls -A "$r")" ]; then res+=(-S "$r"); fi
done
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat
cat > test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.altero.mcbruninhofullsongalbum
CONFIG

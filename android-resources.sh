#!/bin/bash
# Links the app's resources with those of its Android libraries (unpacked by maven-dependency-plugin)
# using aapt; writes the libraries' R classes, unpacks their classes, and the resource package Robolectric reads.
set -e
T=target
S=() P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d $d ] || unzip -qo $a classes.jar R.txt AndroidManifest.xml "res/*" -d $d || [ $? = 11 ]
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' $d/res/values*/*.xml 2>/dev/null || true
    S+=(-S $d/res)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -s $d/R.txt ] && [ -n "$pkg" ] && P="$P:$pkg"
done
for a in $T/aar-test/*.aar; do
  if [ ! -f $T/aar/${a##*/} ]; then unzip -p $a classes.jar > $T/test-lib.jar && unzip -qo $T/test-lib.jar -d $T/test-classes; fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java is hand-written (its ids are pinned by res/values/public.xml): drop aapt's copy.
rm -rf $T/generated-sources/r/com/jalrovik/icab/mobile
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalrovik.icab.mobile
EOT

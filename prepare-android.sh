#!/bin/bash
# Does for Maven what Android's Gradle plugin does for an app: unpacks the AARs that
# copy-dependencies left in target/aar (target/aar-test for the tests), links every
# resource with Debian's aapt into target/resources.apk with R classes for the libraries,
# and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars && mkdir -p $T/aars/lstar/res/values $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res) pkgs=
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/aars/$(basename "$aar" .aar) out=$T/classes
  [[ $aar == $T/aar-test/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # Debian's aapt knows ids only in their long form.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=("[^"]*")/>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
  fi
done
# androidx.core refers to android:lStar (API 31), which Debian's API 29 framework lacks:
# a second "android" package defines just that attribute at its id.
echo '<manifest package="android"/>' > $T/aars/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101056a"/></resources>' \
  > $T/aars/lstar/res/values/attrs.xml
aapt package -f -x -M $T/aars/lstar/AndroidManifest.xml -S $T/aars/lstar/res -F $T/lstar.apk
# The same framework lacks specialUse (API 34): aapt links a copy without it, while
# Robolectric reads the manifest as it is.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aars/AndroidManifest.xml
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
# The app's own R.java stands in src/main/java: aapt writes the R of in.renvavex.app
# under Capacitor's package, where Capacitor looks for it, and one R for each library.
aapt package -f --auto-add-overlay -M $T/aars/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk -F $T/resources.apk \
  -m -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  2> >(grep -v '^ResourceType W' >&2) # warnings about attributes newer than that framework
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=in.renvavex.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties

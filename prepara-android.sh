#!/bin/bash
# Prepares what Maven can't: Capacitor from npm, the androidx AARs of androidx.txt (classes into
# target/classes) and the resources linked by Debian's aapt (R of the libraries, res.apk for Robolectric).
set -e
cd "$(dirname "$0")"
[ -f node_modules/@capacitor/android/package.json ] || npm ci --no-audit --no-fund
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
T=target/android
rm -rf $T && mkdir -p $T/aar $T/r $T/fw/res/values $T/assets target/classes/com/android/tools
cd $T
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < ../../androidx.txt
  echo '</dependencies></project>'; } > pom.xml
mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib
for f in lib/*.aar; do d=aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../$f"); done
for j in lib/*.jar aar/*/classes.jar aar/*/libs/*.jar; do
  [ -f "$j" ] && (cd ../classes && jar xf "../android/$j")
done
# aapt1 doesn't know the <id name="x"/> shorthand.
sed -i 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' aar/*/res/values*/*.xml
# Five framework attrs newer than framework-res.apk's API 29.
echo '<manifest package="android"/>' > fw/AndroidManifest.xml
{ echo '<resources>'
  for a in lStar:647 windowSplashScreenBackground:62c windowSplashScreenAnimatedIcon:62d \
           windowSplashScreenAnimationDuration:62e windowSplashScreenIconBackgroundColor:630; do
    echo "<attr name=\"${a%:*}\"/><public type=\"attr\" name=\"${a%:*}\" id=\"0x01010${a#*:}\"/>"
  done
  echo '</resources>'; } > fw/res/values/public.xml
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M fw/AndroidManifest.xml -S fw/res -I $FW -F fw.apk
cp -r "$CAP/assets/." ../../src/main/assets/. assets/
cp -r ../../stubs/versions .  # what the update server's stand-in serves to the tests
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | tr '\n' :)com.getcapacitor.android
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../../src/main/AndroidManifest.xml \
  -S ../../src/main/res -S "$CAP/res" $(for r in aar/*/res; do [ -d "$r" ] && echo "-S $r"; done) \
  -A assets -I $FW -I fw.apk -J r --extra-packages "$PKGS" -F res.apk
# The app's R is the committed one.
rm -rf r/cat/xoriguer/botifarra
cat > ../classes/com/android/tools/test_config.properties <<E
android_resource_apk=$PWD/res.apk
android_merged_manifest=$(cd ../.. && pwd)/src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_custom_package=cat.xoriguer.botifarra
E

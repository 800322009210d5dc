#!/usr/bin/env bash
# Copies the Android libraries of android-libraries.txt to target/libs, unpacks them, puts their
# classes where javac and surefire see them, and links the app's and the libraries' resources with
# Debian's aapt into target/app.apk, writing the R classes of every library package and
# Robolectric's test config.
set -eu
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Their POMs name AARs without a type and pin exact version ranges, so no transitive resolution.
mkdir -p $T/libraries
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  while IFS=: read -r group artifact version type; do
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libraries.txt
  echo '</dependencies></project>'
} > $T/libraries/pom.xml
mvn -B -q -f $T/libraries/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$T/libs"
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/shim/res/values
res=() packages=()
for lib in $T/libs/*; do
  name=$(basename "$lib" | sed 's/\.[a-z]*$//')
  if [[ $lib == *.aar ]]; then
    unzip -q -o "$lib" -d $T/aar/$name
    for jar in $T/aar/$name/classes.jar $T/aar/$name/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml)")
    if [ -d $T/aar/$name/res ]; then
      # Debian's aapt reads ids only in their long form.
      find $T/aar/$name/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S $T/aar/$name/res)
    fi
  else
    unzip -qq -o "$lib" -d $T/classes
  fi
done
rm -f $T/classes/module-info.class
# android:lStar (API 31) is missing from the older framework-res; this shim only resolves it.
cat > $T/shim/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/shim/res/values/values.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M $T/shim/AndroidManifest.xml -S $T/shim/res -I $FRAMEWORK -F $T/shim.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
mkdir -p $T/assets && cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets -I $FRAMEWORK -I $T/shim.apk \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/app.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.peltavel.app
PROPS

#!/bin/bash
# Run by Maven: unpacks the AARs' classes into target/classes and builds R and resources.ap_.
set -e
cd target
mkdir -p classes gen x
res=() pkgs=()
for aar in aar/*.aar; do
  d=x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  [ -d "$d/res" ] || continue
  # aapt 1 knows neither <id name=> nor android:lStar (API 31).
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
# appcompat reads ColorStateListItem_android_lStar on SDK 35: give it lStar's index.
sed -i 's/^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\3/' gen/androidx/core/R.java
javac -nowarn -d classes $(find gen -name R.java)

#!/bin/bash
# Build step (generate-sources): unpacks the AAR dependencies that Maven copied to target/aars, puts
# their classes into target/classes, and runs Debian's aapt over the app's and the AARs' resources:
# R.java for the app and for every library that reads its own R, and target/resources.ap_ for Robolectric.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=com.dtbus.ggs:com.ido.news.splashlibrary
for f in $t/aars/*/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id> items, format= on android: attrs in styleables, nor a bare @id/ reference
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's#<id name=#<item type="id" name=#g; s#(<attr name="android:[A-Za-z]+")\s+format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" \( -path '*/layout*' -o -path '*/menu*' -o -path '*/xml*' \) -name '*.xml' \
      -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
# R classes are compiled here (javac is quick on them) and reach kotlinc and javac through target/classes
javac -nowarn -proc:none -d $t/classes $(find $t/generated-sources/r -name R.java)

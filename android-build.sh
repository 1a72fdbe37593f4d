#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs, puts their classes on the class paths, compiles the
# resources with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
t=target
rm -rf $t/aars $t/generated-sources/aapt-r
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt-r $t/merged-assets
for f in $t/aar-files/all/*.aar; do
  n=$(basename "$f" .aar)
  out=$t/test-classes
  [ -f $t/aar-files/main/$n.aar ] && out=$t/classes
  unzip -qo "$f" -d $t/aars/$n
  for j in $t/aars/$n/classes.jar $t/aars/$n/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -d $out
  done
done
# res written for aapt2 that aapt v1 refuses; android:lStar is newer than Debian's framework-res
find $t/aars -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's|<attr name="android:lStar"/>||g' {} +
find $t/aars -path '*/res/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
packages=$(for r in $t/aars/*/R.txt; do
  [ ! -s "$r" ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$r")/AndroidManifest.xml"
done | paste -sd:)
aapt package -f --auto-add-overlay -m -J $t/generated-sources/aapt-r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(printf -- '-S %s ' $t/aars/*/res) \
  --extra-packages "$packages" -F $t/resources.ap_
rm -r $t/generated-sources/aapt-r/com/selreno/bet/cld
# androidx.core reads ColorStateListItem_android_lStar: alias it to the library's own lStar slot
find $t/generated-sources/aapt-r -name R.java -exec sed -i -E \
  's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn -d $t/classes $(find $t/generated-sources/aapt-r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/merged-assets
android_custom_package=com.selreno.bet.cld
END

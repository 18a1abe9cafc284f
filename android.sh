#!/usr/bin/env bash
# Puts the AARs that Maven fetched on the class path, links the resources with aapt into the
# package Robolectric loads, and compiles the libraries' R classes.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/gen
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#<attr name="android:lStar"/>##' {} +
  res+=(-S $d/res)
done
for a in $t/test-aar/*.aar; do unzip -p $a classes.jar > $t/x.jar; unzip -qo $t/x.jar -d $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $t/gen -F $t/app.ap_
rm $t/gen/com/ak/addmedia/R.java
# androidx.core's bytecode reads this index of the attribute dropped above.
sed -i 's/\(int ColorStateListItem_android_alpha = [0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar = 2;/' $t/gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf '%s\n' android_resource_apk=$PWD/$t/app.ap_ android_merged_manifest=$PWD/src/main/AndroidManifest.xml \
  android_merged_assets=$PWD/src/main/assets android_custom_package=com.ak.addmedia > $t/test-classes/com/android/tools/test_config.properties

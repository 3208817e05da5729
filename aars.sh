#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path (the
# androidx.test ones, which Robolectric needs, on the test class path only), their resources go
# with the app's own to Debian's aapt, which writes R and the resource file Robolectric reads.
set -e
t=target; r=$t/generated-sources/r
mkdir -p $t/classes $t/test-classes $r
args=(); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  out=$t/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case $pkg in androidx.test*) out=$t/test-classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S $d/res); pkgs+=($pkg)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $r -F $t/resources.ap_

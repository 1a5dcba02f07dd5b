#!/bin/sh
# Unpacks the classes of every AAR (given as one ':'-separated list) into target/classes and runs
# Debian's aapt over the app's res and the AARs' res: R classes (the app's and the libraries')
# go to target/generated-sources/r, the compiled resources and assets to target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
list=$1
set --
n=0
IFS=:
for aar in $list; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  unzip -qo "$aar" -d "$out/$n"
  # unzip exits with 11 for a jar that holds nothing but META-INF
  for jar in "$out/$n"/classes.jar "$out/$n"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]
  done
  [ -d "$out/$n/res" ] && set -- "$@" -S "$out/$n/res"
done
unset IFS
# Only the library packages whose R classes the AAR classes refer to.
extra=android.support.v7.appcompat:android.support.compat:android.support.design:android.support.coordinatorlayout:android.support.transition:android.support.v7.recyclerview:android.support.v7.cardview:android.support.mediacompat
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_

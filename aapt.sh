#!/bin/sh
# Maven has copied every AAR to <build dir>/aar (the first argument, target by default). This unpacks
# them, compiles the app's resources with theirs into <build dir>/resources.ap_ and R.java files, and
# puts their classes on the class path.
set -e
cd "$(dirname "$0")"
t="${1:-target}"
res="" pkgs=""
for a in $t/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$p"
  # an umbrella AAR's classes.jar holds only META-INF: unzip then finds nothing (exit 11, and a caution)
  [ -f "$d/classes.jar" ] && { unzip -qq -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
done
mkdir -p $t/generated-sources/r
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  --auto-add-overlay --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
for a in $t/aar-test/*.aar; do unzip -q -o -p "$a" classes.jar > $t/test.jar && unzip -qq -o $t/test.jar -d $t/test-classes -x 'META-INF/*'; done

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and compiles the resources with Debian's aapt
# into target/pelridex.ap_, writing the libraries' R classes to target/generated-sources/r.
set -eu
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not take the <id name=".."/> shorthand
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -F $t/pelridex.ap_ \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the checked-in one.
rm $t/generated-sources/r/ru/pelridex/app/R.java

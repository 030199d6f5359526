#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven puts no AAR on a class path) and links the app's resources,
# with those of the libraries, into the resource APK that Robolectric loads.
#   usage: build/resources.sh <maven target folder>
set -euo pipefail
target=$1
work=$target/aar/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"

sources=() packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$work/$name" ] && continue          # test scope lists the app's AARs again
  unzip -q -o "$aar" -d "$work/$name"
  case "$aar" in */main/*) classes=$target/classes ;; *) classes=$target/test-classes ;; esac
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$classes"
  if [ -d "$work/$name/res" ] && [ "$classes" = "$target/classes" ]; then
    # Debian's aapt links against API 29: drop the API 31 attribute and write ids as items.
    find "$work/$name/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>||g' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    sources+=(-S "$work/$name/res")
    if [ -s "$work/$name/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done

out=$target/generated-sources/aapt
rm -rf "$out" && mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out" -F "$target/app.ap_"
# The app's own R is the hand-written com.lanmelix.mgtv.R, its ids pinned by res/values/public.xml.
rm -rf "$out/com/pelroria"

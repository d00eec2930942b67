#!/bin/bash
# Unpacks the support library's AARs onto the class path and has Debian's aapt make R and the
# binary resources (target/resources.ap_) from src/main/res, the AARs' res and src/main/assets.
set -e
cd "$(dirname "$0")/target"
mkdir -p aar classes generated-sources/r
res=() packages=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d" && (cd "$d" && jar xf "../../$a"); fi
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
if [ -d ../src/main/assets ]; then assets=(-A ../src/main/assets); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  -F resources.ap_ --custom-package com.lannetra.AWholeNewWorld --extra-packages "$extra"

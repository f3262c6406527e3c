#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, res for aapt) and runs aapt:
# R for the app and every AAR package, and target/resources.ap_ with the assets for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "../../aars/$name.aar"); fi
  out="$t/classes"; case "$name" in androidx.test*) out="$t/test-classes";; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../aar/$name/classes.jar")
  case "$name" in androidx.test*) continue;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -0 wav -0 ogg -0 mp3 \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

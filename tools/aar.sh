#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so each AAR
# copied to target/aar is unpacked, its classes.jar goes into target/classes, and Debian's aapt
# links the app's resources with those of the AARs into target/resources.ap_ (read by
# Robolectric) and writes R for the app, com.framework.library and every AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-x"
res=(-S src/main/res)
pkgs=com.framework.library
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../aar/$name.aar")
    [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "../aar-x/$name/classes.jar") && rm -rf "$out/classes/META-INF"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  # AndroidX resources clash with those of support 28: they stay out of the merge
  case "$name" in androidx.*) continue;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
# the committed src/main/java/com/welmeria/app/Manifest.java stands for the one aapt writes
rm -f "$out/generated-sources/r/com/welmeria/app/Manifest.java"

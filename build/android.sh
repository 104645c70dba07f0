#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aar by the dependency plugin), puts their classes on the
# class path (target/classes), and makes R and the resource package with Debian's aapt. Robolectric finds that
# package through com/android/tools/test_config.properties.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in $(cd "$t/aar" && find . -name '*.aar' | sort); do
  d="$t/aar-x/${aar%.aar}"
  mkdir -p "$d"
  (cd "$d" && jar xf "$OLDPWD/$t/aar/$aar")
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/classes" && jar xf "$OLDPWD/$jar")
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/main/res "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.syvitro.player.tube
PROPS

#!/usr/bin/env bash
# aapt-res.sh MAIN_DIR BUILD_DIR
# Compiles MAIN_DIR/res (and MAIN_DIR/assets) with the res/ of every AAR in BUILD_DIR/aar-files
# (Debian's aapt 1, against Debian's framework-res.apk), and writes
#   BUILD_DIR/generated-sources/aapt/**/R.java  R of the app package, of unnamed and of every AAR
#                                                package that has resources, all with the final ids
#   BUILD_DIR/app-res.apk                        compiled manifest + resources.arsc + res/ + assets/,
#                                                read by Robolectric (android_resource_apk)
set -euo pipefail
main=$1; build=$2
here=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aapt-res: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

bash "$here/unpack-aars.sh" "$build/aar-files" "$build/aars"

manifest=$main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
args=(-S "$main/res")              # first -S wins: the app overrides library values
[ -d "$main/assets" ] && args+=(-A "$main/assets")
pkgs=(unnamed)                     # the code's second R class
for aar in "$build"/aars/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && args+=(-S "${aar%/}/res")   # overlays
  [ -d "$aar/assets" ] && [ -n "$(ls -A "$aar/assets")" ] && args+=(-A "${aar%/}/assets")
  if [ -s "$aar/R.txt" ]; then            # library with resources -> it needs its own R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

gen=$build/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$manifest" -I "$framework"
     "${args[@]}"
     --extra-packages "$extra"
     -J "$gen" -F "$build/app-res.apk")
echo "aapt-res: ${cmd[*]}" > "$build/aapt-command.txt"
"${cmd[@]}"
echo "aapt-res: R.java for $app_pkg + $(echo "$extra" | tr ':' '\n' | wc -l) more packages, $build/app-res.apk"

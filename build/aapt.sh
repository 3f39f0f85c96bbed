#!/bin/bash
# Generate R.java (app + every AAR package) and a binary resources APK with Debian's aapt.
# usage: aapt.sh <manifest> <app res dir> <unpacked aar dir> <R.java out dir> <resources apk out> [extra -S dirs...]
set -euo pipefail
MANIFEST=$1; RES=$2; AARS=$3; GEN=$4; APK=$5; shift 5
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$FW" ] || { echo "missing $FW: apt-get install aapt android-framework-res" >&2; exit 2; }
sargs=(-S "$RES"); pkgs=()
for extra in "$@"; do sargs+=(-S "$extra"); done
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then sargs+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# the project's own library packages (R_PACKAGES) get an R too
for p in ${R_PACKAGES:-}; do pkgs+=("$p"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# the app's assets sit beside its res dir; AARs bring theirs too, as Android's build merges them
aargs=()
for a in "$(dirname "$RES")/assets" "$AARS"/*/assets; do [ -d "$a" ] && aargs+=(-A "$a"); done
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$GEN" -M "$MANIFEST" "${sargs[@]}" \
  -I "$FW" ${extra:+--extra-packages "$extra"} "${aargs[@]}" -F "$APK"
# Robolectric lists an asset folder's subfolders only from the APK's folder entries, which aapt
# doesn't write: add them
for ((i = 1; i < ${#aargs[@]}; i += 2)); do (cd "$(dirname "${aargs[i]}")" && find assets -mindepth 1 -type d -exec zip -q "$APK" {} +); done

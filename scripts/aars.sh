#!/usr/bin/env bash
# Unpacks the support library AARs, makes R with Debian's aapt from the app's and the AARs'
# resources, and puts the AARs' classes on the class path (test-scope AARs on the test path only).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/test-aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/test-aar" "$t/generated-sources/r" "$t/classes" "$t/test-aar-classes"
unpack() { # $1 = folder of .aar files, $2 = where to unpack, $3 = where the classes go
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
    if [ -f "$d/classes.jar" ]; then (cd "$3" && jar xf "$OLDPWD/$d/classes.jar"); fi
  done
}
unpack "$t/aar-files" "$t/aar" "$t/classes"
unpack "$t/test-aar-files" "$t/test-aar" "$t/test-aar-classes"
res=(); pkgs=()
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_"

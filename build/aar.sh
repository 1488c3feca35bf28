#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-files/{main,test} and links their resources
# with the app's through Debian's aapt, which writes the R classes and the resource APK that
# Robolectric reads. Arguments: basedir, build directory, artifactId, res-exclude globs, R-skip packages.
set -euo pipefail
base=$1; target=$2; name=$3; exclude=${4:-}; skip=${5:-}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aar.sh: aapt is missing (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "aar.sh: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

for scope in main test; do
  mkdir -p "$target/aar/$scope"
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$scope/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  done
done

resdirs=(); packages=()
for dir in "$target/aar/main"/*/; do
  dir=${dir%/}; folder=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  if [[ "|$skip|" != *"|$pkg|"* ]]; then packages+=("$pkg"); fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  excluded=false
  IFS='|' read -ra globs <<< "$exclude"
  for glob in "${globs[@]}"; do [[ -n "$glob" && "$folder" == $glob ]] && excluded=true; done
  $excluded && continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  resdirs+=(-S "$dir/res")
done

extra=$( (printf '%s\n' "${packages[@]}"; echo com.ralverio.companionutil) | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"; rm -f "$target/$name.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/$name.ap_" 2>&1 \
  | grep -v -e 'nothing matches overlay file' -e '^$' || true
[ -f "$target/$name.ap_" ] || { echo "aar.sh: aapt failed" >&2; exit 1; }

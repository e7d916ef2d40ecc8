#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (Debian's aapt, framework-res API 29):
# unpacks them, writes target/resources.ap_ for Robolectric and the R classes of the library packages.
# Usage: tools/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2; aars=$out/aars; gen=$out/generated-sources/r
res_args=(); packages=()
for aar in "$out"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q "$aar" -d "$dir"; }
done
for dir in "$aars"/*/; do
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt1 knows no <id> tag and API 29 lacks android:lStar.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$dir/res")
done
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
# The app's own R.java is committed with fixed ids (res/values/public.xml keeps them).
rm -f "$gen/com/qualarex/connect/R.java"

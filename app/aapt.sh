#!/usr/bin/env bash
# Makes R (for the app, every AAR package and the chat stand-in's im.crisp.client) and the
# resource package Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
# $1 = app/target, $2 = the repository's top folder, $3 = the unpacked AARs.
set -euo pipefail
target=$1; top=$2; aars=$3
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$top/src/main/res" -S "$top/stubs/crisp/res")
packages=im.crisp.client
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages:$pkg"
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.seltelio.syervpnv2
PROPS

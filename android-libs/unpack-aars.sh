#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aars into $1/aar/<name>/ (res/ for aapt) and merges every
# classes.jar into $1/classes, the jar this module makes.
set -euo pipefail
target=$1
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes"
for f in "$target"/aars/*.aar; do
  name=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$target/aar/$name"
  if [ -f "$target/aar/$name/classes.jar" ]; then
    unzip -q -o "$target/aar/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  values="$target/aar/$name/res/values/values.xml"
  # aapt1 rejects <id name="…"/> in values: the same id written as an item.
  if [ -f "$values" ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$values"
  fi
done

#!/usr/bin/env bash
# Unpacks each AAR copied to target/aar-files into target/aars/<artifact>/ and merges its
# classes.jar (and bundled libs/*.jar) into target/classes, so this module's jar carries them.
# Robolectric's own AARs (target/test-aar-files) go the same way into target/test-support-classes.
set -euo pipefail
target=$1
merge() {
  local files=$1 unpacked=$2 classes=$3
  rm -rf "$unpacked"
  mkdir -p "$unpacked" "$classes"
  for aar in "$files"/*.aar; do
    local dir="$unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
    done
  done
  rm -rf "$classes/META-INF"
}
merge "$target/aar-files" "$target/aars" "$target/classes"
merge "$target/test-aar-files" "$target/test-aars" "$target/test-support-classes"

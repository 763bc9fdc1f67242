#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that Maven copied to <build dir>/aar/{main,test}:
# the app's libraries into classes/, the tests' (androidx.test:monitor) into test-classes/.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
unpack() {
  local dir=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local tmp; tmp=$(mktemp -d)
    local abs; abs=$(realpath "$aar")
    (cd "$tmp" && jar xf "$abs" classes.jar)
    if [ -f "$tmp/classes.jar" ]; then (cd "$dest" && jar xf "$tmp/classes.jar"); fi
    rm -rf "$tmp"
  done
  rm -rf "$dest/META-INF"
}
unpack "$out/aar/main" "$out/classes"
unpack "$out/aar/test" "$out/test-classes"

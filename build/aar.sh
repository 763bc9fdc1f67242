#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that Maven copied to target/aar/{main,test}:
# the app's libraries into target/classes, the tests' (androidx.test:monitor) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
unpack() {
  local dir=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local tmp; tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar 2>/dev/null || true)
    if [ -f "$tmp/classes.jar" ]; then (cd "$dest" && jar xf "$tmp/classes.jar"); fi
    rm -rf "$tmp"
  done
  rm -rf "$dest/META-INF"
}
unpack target/aar/main target/classes
unpack target/aar/test target/test-classes

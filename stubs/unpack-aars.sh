#!/usr/bin/env bash
# Build helper: puts the classes.jar of each AAR in folder $1 into the class folder $2 (Maven puts no AAR on a class path).
set -e
mkdir -p "$2"
tmp=$(mktemp -d)
for f in "$1"/*.aar; do
  [ -e "$f" ] || continue
  (cd "$tmp" && rm -f classes.jar && jar xf "$f" classes.jar && [ -f classes.jar ] && cd "$2" && jar xf "$tmp/classes.jar") || true
done
rm -rf "$tmp" "$2/META-INF/MANIFEST.MF"

#!/usr/bin/env bash
# Builds .mvn/aar-ext/aar-type-fix.jar (a Maven core extension, loaded through
# .mvn/maven.config) from src/ against the running Maven's own libraries.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mvn_bin="$(readlink -f "$(command -v mvn)")"
mvn_lib="${MAVEN_HOME:-$(dirname "$(dirname "$mvn_bin")")}/lib"
out="$(mktemp -d)"
trap 'rm -rf "$out"' EXIT
javac -nowarn --release 8 -cp "$mvn_lib/*" -d "$out" $(find "$here/src" -name '*.java')
mkdir -p "$out/META-INF/sisu"
echo build.aar.AarTypeParticipant > "$out/META-INF/sisu/javax.inject.Named"
jar cf "$here/aar-type-fix.jar" -C "$out" .
echo "built $here/aar-type-fix.jar"

#!/usr/bin/env bash
# Builds the plugins if needed, then starts ImageJ 1.x with them in its Plugins menu.
# Arguments go to ImageJ, e.g. -macro /full/path/to/chain.ijm
set -e
here=$(cd "$(dirname "$0")" && pwd)
ij="$here/target/imagej"
if [ ! -f "$ij/ij.jar" ] || [ -n "$(find "$here/pom.xml" "$here/src/main" "$here/stubs" -newer "$ij/ij.jar" -type f)" ]; then
	mvn -q -f "$here/pom.xml" -DskipTests package
	touch "$ij/ij.jar"
fi
exec java -jar "$ij/ij.jar" -ijpath "$ij" "$@"

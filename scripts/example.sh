#!/usr/bin/env bash
# Builds the library and runs example/Example.java with the test classpath (which has H2).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
exec java -cp "target/classes:$(cat target/example.classpath)" example/Example.java

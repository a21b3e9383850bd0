#!/usr/bin/env bash
# Starts the app under Robolectric (src/test/java/.../StartApp.java) against the replacement of its
# server in stubs/server, then stops the replacement and shows what it kept. See README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
rm -rf target/server-data
java stubs/server/AppServer.java target/server.jks changeit target/server-data &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $server; sleep 0.5; done
mvn -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>/dev/null
echo "== The server replacement kept"
for kept in target/server-data/*; do echo "$kept: $(head -c 300 "$kept")"; done

#!/usr/bin/env bash
# Starts the API server stand-in on a port of this machine, then runs the example app under Robolectric.
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8787}
key=${KEY:-pk_example}
java stubs/api-server/com/dranetec/stub/ApiServer.java "$port" "$key" &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false \
    -Dexample.api="http://localhost:$port/" -Dexample.key="$key" "$@"

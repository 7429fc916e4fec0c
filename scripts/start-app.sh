#!/usr/bin/env bash
# Starts the stub server of stubs/server, then the app in its host here, Robolectric (AppLauncher:
# the manifest's application class, then its launcher activity), prints the home screen and stops
# the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/server/server.py &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q test -Dtest=AppLauncher

#!/usr/bin/env bash
# ./run.sh test  : starts the stand-in servers, builds the app and passes its tests, stops the servers.
# ./run.sh start : starts the stand-in servers and launches the app from its launcher in Robolectric;
#                  prints the screen reached and saves a PNG of it (target/screen.png).
set -e
cd "$(dirname "$0")"
bash stubs/servers.sh start
trap 'bash stubs/servers.sh stop' EXIT
case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)     echo "usage: ./run.sh test|start"; exit 2 ;;
esac

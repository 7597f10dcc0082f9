#!/usr/bin/env bash
# Stops the stand-in chat server started by stubs/prosody/start.sh (project tests only).
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="${AMX_PROSODY_RUN:-$DIR/../../target/prosody}"
PIDFILE="$RUN/prosody.pid"
[ -f "$PIDFILE" ] || { echo "chat stand-in not running"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  kill -9 "$PID" 2>/dev/null || true
fi
rm -f "$PIDFILE"
echo "chat stand-in stopped"

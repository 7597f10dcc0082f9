#!/usr/bin/env bash
# Starts the stand-in chat server (Prosody, stubs/prosody/prosody.cfg.lua) on 127.0.0.1:5222 for the project's tests.
# Env: AMX_PROSODY_RUN (runtime folder, default <root>/target/prosody), AMX_ACCOUNTS (default <root>/target/stubs-run/accounts.json).
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$DIR/../.." && pwd)"
export AMX_PROSODY_DIR="$DIR"
export AMX_PROSODY_RUN="$(mkdir -p "${AMX_PROSODY_RUN:-$ROOT/target/prosody}" && cd "${AMX_PROSODY_RUN:-$ROOT/target/prosody}" && pwd)"
export AMX_ACCOUNTS="$(realpath -m "${AMX_ACCOUNTS:-$ROOT/target/stubs-run/accounts.json}")"
RUN="$AMX_PROSODY_RUN"
mkdir -p "$RUN/data" "$RUN/certs"

port_open() { (exec 3<>/dev/tcp/${AMX_IP:-127.0.0.1}/5222) 2>/dev/null; }

if [ -f "$RUN/prosody.pid" ] && kill -0 "$(cat "$RUN/prosody.pid")" 2>/dev/null; then
  echo "chat stand-in already running (pid $(cat "$RUN/prosody.pid"))"; exit 0
fi
port_open && { echo "port 5222 is already taken" >&2; exit 1; }
[ -f "$AMX_ACCOUNTS" ] || echo "warning: no accounts file yet at $AMX_ACCOUNTS" >&2

nohup prosody -F --config "$DIR/prosody.cfg.lua" >>"$RUN/prosody.out" 2>&1 </dev/null &
PID=$!
for _ in $(seq 1 100); do
  port_open && break
  kill -0 "$PID" 2>/dev/null || break
  sleep 0.1
done
if ! port_open; then
  echo "chat stand-in did not start, see $RUN/prosody.log and $RUN/prosody.out" >&2
  tail -n 20 "$RUN/prosody.out" "$RUN/prosody.log" >&2 2>/dev/null || true
  kill "$PID" 2>/dev/null || true
  exit 1
fi
echo "$PID" >"$RUN/prosody.pid"
echo "chat stand-in up on 127.0.0.1:5222 (pid $PID, accounts $AMX_ACCOUNTS, log $RUN/prosody.log)"

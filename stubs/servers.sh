#!/usr/bin/env bash
# Starts / stops the stand-in servers (backend API stub + chat server) for tests and local runs only: servers.sh start|stop
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$ROOT"
RUN="$ROOT/target/stubs-run"
HOSTS=(api.service.example api.app-backend.example api.rencontres.example api.dating-service.example
       img.sample-host.example media.sample-host.example media.dating.example media.example img.photos.example
       chat.service.example node.service.example jn1.chat.example localhost)
export AMX_RUN_DIR="$RUN" AMX_ACCOUNTS="${AMX_ACCOUNTS:-$RUN/accounts.json}"

port_open() { (exec 3<>"/dev/tcp/${AMX_IP:-127.0.0.1}/$1") 2>/dev/null; }

wait_port() {  # port seconds
  for _ in $(seq 1 $(($2 * 5))); do port_open "$1" && return 0; sleep 0.2; done
  return 1
}

certs() {
  if [ ! -s "$RUN/server.crt" ] || [ ! -s "$RUN/server.key" ]; then
    local san; san=$(printf 'DNS:%s,' "${HOSTS[@]}"); san="${san%,},IP:127.0.0.1"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=api.service.example" \
      -addext "subjectAltName=$san" -addext "basicConstraints=critical,CA:TRUE" \
      -keyout "$RUN/server.key" -out "$RUN/server.crt" 2>/dev/null
    rm -f "$RUN/truststore.jks"
  fi
  if [ ! -s "$RUN/truststore.jks" ]; then
    local kt; kt=$(command -v keytool || echo "${JAVA_HOME:-/usr}/bin/keytool")
    "$kt" -importcert -noprompt -alias amx-stub -file "$RUN/server.crt" -keystore "$RUN/truststore.jks" \
      -storetype JKS -storepass changeit >/dev/null 2>&1
  fi
}

start() {
  mkdir -p "$RUN"
  certs
  if [ -f "$RUN/api.pid" ] && kill -0 "$(cat "$RUN/api.pid")" 2>/dev/null; then
    echo "api stand-in already running (pid $(cat "$RUN/api.pid"))"
  else
    port_open 80 && { echo "port 80 is already taken" >&2; exit 1; }
    AMX_CERT="$RUN/server.crt" AMX_CERT_KEY="$RUN/server.key" \
      nohup python3 -u "$ROOT/stubs/api_server.py" >>"$RUN/api.log" 2>&1 </dev/null &
    echo $! >"$RUN/api.pid"
  fi
  wait_port 80 20 && wait_port 443 5 || { echo "api stand-in did not start, see $RUN/api.log" >&2; tail -20 "$RUN/api.log" >&2; exit 1; }
  if [ -f "$ROOT/stubs/prosody/start.sh" ]; then  # after the API: it has written accounts.json by then
    bash "$ROOT/stubs/prosody/start.sh"
    wait_port 5222 30 || { echo "chat server not answering on 5222" >&2; exit 1; }
  fi
  echo "stand-in servers up (api: http 80, https 443; truststore $RUN/truststore.jks, password changeit)"
}

stop() {
  if [ -f "$RUN/api.pid" ]; then
    local pid; pid=$(cat "$RUN/api.pid")
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 1 25); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$RUN/api.pid"
  fi
  if [ -f "$ROOT/stubs/prosody/stop.sh" ]; then bash "$ROOT/stubs/prosody/stop.sh" || true; fi
  echo "stand-in servers stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

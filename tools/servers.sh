#!/usr/bin/env bash
# Starts or stops the stand-ins of the app's servers on 127.0.0.1: the backend stand-in
# (stubs/server: REST/HTTPS 443, command channel 12122, legacy protocol 13134) and Debian's
# prosody (XMPP 5222, STARTTLS, conference.<domain>) with its own data and pid files.
#   tools/servers.sh start     configure and start both in the background (idempotent)
#   tools/servers.sh stop      stop both
#   tools/servers.sh status    show what runs
# Settings (environment): INTEAM_SERVERS_DIR (state, logs, certificates; /tmp/inteam-servers),
# USERS_FILE (seed accounts; stubs/server/users.conf), XMPP_DOMAINS (the addresses the user may
# type at login; "127.0.0.1 localhost"), BACKEND_HTTPS_PORT (443), TARGET_DIR (build folder; target).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
STATE="${INTEAM_SERVERS_DIR:-/tmp/inteam-servers}"
USERS_FILE="${USERS_FILE:-$ROOT/stubs/server/users.conf}"
XMPP_DOMAINS="${XMPP_DOMAINS:-127.0.0.1 localhost}"
BACKEND_HTTPS_PORT="${BACKEND_HTTPS_PORT:-443}"
TARGET_DIR="${TARGET_DIR:-target}"
JAR="$ROOT/stubs/server/$TARGET_DIR/stubs-server-1.0-SNAPSHOT.jar"
PROSODY_CFG="$STATE/prosody.cfg.lua"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

wait_port() { # host port seconds
  local i
  for ((i = 0; i < $3 * 10; i++)); do
    if (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; then return 0; fi
    sleep 0.1
  done
  echo "servers.sh: nothing listens on $1:$2 after $3 s" >&2
  return 1
}

configure_prosody() {
  mkdir -p "$STATE/data" "$STATE/modules"
  cp "$ROOT/stubs/prosody/mod_inteam.lua" "$STATE/modules/"
  if [ ! -f "$STATE/xmpp.crt" ]; then
    local san="DNS:localhost,IP:127.0.0.1" d
    for d in $XMPP_DOMAINS; do san="$san,DNS:$d,DNS:conference.$d"; done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost/O=inTeam stand-in" \
      -addext "subjectAltName=$san" -keyout "$STATE/xmpp.key" -out "$STATE/xmpp.crt" 2>/dev/null
  fi
  local hosts="" d
  for d in $XMPP_DOMAINS; do
    hosts+="VirtualHost \"$d\"
Component \"conference.$d\" \"muc\"
	restrict_room_creation = false
	muc_room_default_persistent = true
	muc_room_locking = false
	muc_tombstones = false
"
  done
  python3 - "$ROOT/stubs/prosody/prosody.cfg.lua.in" "$PROSODY_CFG" "$STATE" "$STATE/modules" \
    "$BACKEND_HTTPS_PORT" "$hosts" <<'PY'
import sys
src, dst, state, modules, port, hosts = sys.argv[1:]
text = open(src).read().replace("@STATE@", state).replace("@MODULES@", modules) \
    .replace("@BACKEND_PORT@", port).replace("@DOMAINS@", hosts)
open(dst, "w").write(text)
PY
  # accounts: username = login name, password = the PIN that IM init returns
  local kind user pw ext pin rest
  while read -r kind user pw ext pin rest; do
    [ "$kind" = "user" ] || continue
    for d in $XMPP_DOMAINS; do
      prosodyctl --config "$PROSODY_CFG" register "$user" "$d" "$pin" >/dev/null
    done
  done < "$USERS_FILE"
}

start() {
  mkdir -p "$STATE"
  if ! running "$STATE/prosody.pid"; then
    command -v prosody >/dev/null || { echo "servers.sh: prosody is not installed (apt-get install prosody)" >&2; exit 1; }
    configure_prosody
    # Debian's postinst may have started the system prosody on 5222: ours needs the port
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
      service prosody stop >/dev/null 2>&1 || prosodyctl stop >/dev/null 2>&1 || true
    fi
    # rooms live as long as the backend's groups, which start empty with each start
    rm -rf "$STATE"/data/conference*
    nohup prosody --config "$PROSODY_CFG" -F > "$STATE/prosody.out" 2>&1 &
    echo $! > "$STATE/prosody.pid"
  fi
  if ! running "$STATE/backend.pid"; then
    if [ ! -f "$JAR" ] || [ -n "$(find "$ROOT/stubs/server/src" -newer "$JAR" -print -quit)" ]; then
      (cd "$ROOT" && mvn -q -Dtarget.dir="$TARGET_DIR" -pl stubs/server -am package -DskipTests)
    fi
    nohup java -Dbackend.users="$USERS_FILE" -Dbackend.keystore="$STATE/backend.p12" \
      -Dbackend.https.port="$BACKEND_HTTPS_PORT" -jar "$JAR" > "$STATE/backend.log" 2>&1 &
    echo $! > "$STATE/backend.pid"
  fi
  wait_port 127.0.0.1 5222 30
  wait_port 127.0.0.1 "$BACKEND_HTTPS_PORT" 60
  wait_port 127.0.0.1 12122 30
  wait_port 127.0.0.1 13134 30
  echo "servers.sh: backend https://127.0.0.1:$BACKEND_HTTPS_PORT (log $STATE/backend.log)," \
    "XMPP 127.0.0.1:5222 domains [$XMPP_DOMAINS] (log $STATE/prosody.log)"
}

stop_one() { # pidfile
  if running "$1"; then
    local pid
    pid="$(cat "$1")"
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$1"
}

case "${1:-}" in
  start) start ;;
  stop) stop_one "$STATE/backend.pid"; stop_one "$STATE/prosody.pid" ;;
  status)
    for s in backend prosody; do
      if running "$STATE/$s.pid"; then echo "$s: running (pid $(cat "$STATE/$s.pid"))"; else echo "$s: stopped"; fi
    done ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# The real SIP peer for runs and tests: Debian's sipp (package sip-tester) over TCP on 127.0.0.1,
# playing the scenarios of src/test/resources/sipp (see proxy.xml and uac.xml there).
#
#   tools/sip-peer.sh start            the app's SIP server: registrar, UAS of the app's calls and
#                                      voicemail box, in the background on 127.0.0.1:5060 (the
#                                      app's SIP port when the profile address has none)
#   tools/sip-peer.sh call USER [HEADER...]
#                                      a call to the app, from 127.0.0.1:5062 to the contact USER
#                                      registered last (read from the registrar's log), e.g.
#                                      tools/sip-peer.sh call 1001 "X-NC-Ringtone: 3"; returns at once
#   tools/sip-peer.sh event USER EVENT [HEADER...]
#                                      a SUBSCRIBE "Event: EVENT" to the app (event.xml), from
#                                      127.0.0.1:5064 to the contact USER registered last, e.g.
#                                      tools/sip-peer.sh event 1001 X-frSIP-BMS-Alarm "frSIPBMSAlarmId: 7";
#                                      returns once the app answered
#   tools/sip-peer.sh stop             stops both
#   tools/sip-peer.sh status           prints what runs and the registrations seen
#
# Settings (environment): SIP_PEER_PORT (5060), SIP_PEER_UAC_PORT (5062), SIP_PEER_DIR (run files and
# logs, /tmp/sip-peer), SIP_PEER_USERS (accounts "user;password", src/test/resources/sipp/users.csv),
# SIP_PEER_EXPIRES (registration time granted, 3600), SIP_PEER_HOLD_MS (how long either side stays
# in an answered call before it hangs up, 30000), SIP_PEER_RING_MS (how long a call to the app rings
# before the caller cancels, 60000), SIP_PEER_VOICEMAIL ("new/old" messages, 2/0),
# SIP_PEER_CALLER / SIP_PEER_CALLER_NAME (who calls the app: 2000 / "SIPp Caller"), SIP_PEER_TRACE
# (non-empty: every SIP message into $SIP_PEER_DIR/<proxy|uac>-messages.log).
set -euo pipefail

root="$(cd "$(dirname "$0")/.." && pwd)"
scenarios="$root/src/test/resources/sipp"
dir="${SIP_PEER_DIR:-/tmp/sip-peer}"
port="${SIP_PEER_PORT:-5060}"
uac_port="${SIP_PEER_UAC_PORT:-5062}"
users="${SIP_PEER_USERS:-$scenarios/users.csv}"
expires="${SIP_PEER_EXPIRES:-3600}"
hold_ms="${SIP_PEER_HOLD_MS:-30000}"
ring_ms="${SIP_PEER_RING_MS:-60000}"
voicemail="${SIP_PEER_VOICEMAIL:-2/0}"
caller="${SIP_PEER_CALLER:-2000}"
caller_name="${SIP_PEER_CALLER_NAME:-SIPp Caller}"

need_sipp() {
  if ! command -v sipp > /dev/null; then
    echo "sip-peer: sipp is missing: install Debian's package sip-tester" >&2
    exit 1
  fi
}

# pid_of NAME: the pid in $dir/NAME.pid if that process still runs
pid_of() {
  local pid
  pid="$(cat "$dir/$1.pid" 2> /dev/null || true)"
  if [ -n "$pid" ] && kill -0 "$pid" 2> /dev/null; then
    echo "$pid"
  fi
}

# run NAME ARGS...: sipp in its background mode, its pid kept in $dir/NAME.pid
run() {
  local name="$1" out pid
  shift
  local trace=()
  if [ -n "${SIP_PEER_TRACE:-}" ]; then
    trace=(-trace_msg -message_file "$dir/$name-messages.log")
  fi
  # a test run under flock hands the lock's descriptor down to what it starts: sipp must not keep
  # it, or the lock (/tmp/inteam-tests.lock) stays taken after the run ends
  local fd
  for fd in /proc/$$/fd/*; do
    case "$(readlink "$fd" 2> /dev/null)" in *.lock) eval "exec ${fd##*/}<&-" ;; esac
  done
  # the background mode prints the pid (its exit status says nothing); setsid keeps sipp out of
  # the caller's process group, so that it outlives the test run that started it
  out="$(cd "$dir" && setsid sipp "$@" -bg -skip_rlimit -trace_err -error_file "$dir/$name-errors.log" "${trace[@]}" 2>&1 || true)"
  pid="$(echo "$out" | sed -n 's/.*PID=\[\([0-9]*\)\].*/\1/p')"
  if [ -z "$pid" ]; then
    echo "sip-peer: sipp $name did not start: $out" >&2
    exit 1
  fi
  echo "$pid" > "$dir/$name.pid"
  echo "sip-peer: $name runs (pid $pid)"
}

# media_port SIP_PORT: where sipp binds its (unused) RTP echo sockets, apart for each instance
media_port() {
  echo $((20000 + ($1 % 1000) * 10))
}

stop_one() {
  local pid
  pid="$(pid_of "$1")"
  if [ -n "$pid" ]; then
    kill "$pid" 2> /dev/null || true
    for _ in $(seq 50); do
      kill -0 "$pid" 2> /dev/null || break
      sleep 0.1
    done
    kill -9 "$pid" 2> /dev/null || true
    echo "sip-peer: $1 stopped"
  fi
  rm -f "$dir/$1.pid"
}

start() {
  need_sipp
  mkdir -p "$dir"
  if [ -n "$(pid_of proxy)" ]; then
    echo "sip-peer: proxy already runs on 127.0.0.1:$port (pid $(pid_of proxy))"
    return
  fi
  cp "$scenarios/proxy.xml" "$dir/proxy.xml"
  cp "$users" "$dir/users.csv"
  : > "$dir/proxy-logs.log"
  run proxy -sf proxy.xml -t t1 -i 127.0.0.1 -p "$port" -mp "$(media_port "$port")" -aa -s sipp \
    -inf users.csv -infindex users.csv 0 -d "$hold_ms" \
    -key realm inteam -key expires "$expires" -key vm_new "${voicemail%/*}" -key vm_old "${voicemail#*/}" \
    -trace_logs -log_file "$dir/proxy-logs.log"
  for _ in $(seq 50); do
    if (exec 3<> "/dev/tcp/127.0.0.1/$port") 2> /dev/null; then
      echo "sip-peer: registrar and UAS on sip:127.0.0.1:$port;transport=tcp"
      return
    fi
    sleep 0.1
  done
  echo "sip-peer: the proxy does not listen on 127.0.0.1:$port" >&2
  tail -n 3 "$dir/proxy-errors.log" >&2 2> /dev/null || true
  exit 1
}

# contact_of USER: host:port of USER's last registration still in force
contact_of() {
  awk -v user="$1" '$1 == "REGISTERED" && $2 == user { c = $3 } $1 == "UNREGISTERED" && $2 == user { c = "" }
    END { print c }' "$dir/proxy-logs.log" 2> /dev/null | sed -n 's/^sips\{0,1\}:[^@]*@\([^;>]*\).*/\1/p'
}

call() {
  need_sipp
  local user="${1:?usage: tools/sip-peer.sh call USER [HEADER...]}" target header
  shift
  target="$(contact_of "$user")"
  if [ -z "$target" ]; then
    echo "sip-peer: $user has not registered with the proxy" >&2
    exit 1
  fi
  stop_one uac > /dev/null
  mkdir -p "$dir"
  # how long the caller lets the app ring before it cancels (a missed call)
  sed "s/timeout=\"60000\" ontimeout=\"cancel\"/timeout=\"$ring_ms\" ontimeout=\"cancel\"/" "$scenarios/uac.xml" > "$dir/uac.xml"
  for header in "$@"; do
    HEADER="$header" awk '{ print } /^ *X-Peer: sipp$/ { match($0, /^ */); printf "%s%s\n", substr($0, 1, RLENGTH), ENVIRON["HEADER"] }' \
      "$dir/uac.xml" > "$dir/uac.xml.new"
    mv "$dir/uac.xml.new" "$dir/uac.xml"
  done
  run uac -sf uac.xml -t t1 -i 127.0.0.1 -p "$uac_port" -mp "$(media_port "$uac_port")" -aa -m 1 -s "$user" -d "$hold_ms" \
    -key caller "$caller" -key caller_name "$caller_name" "$target"
  echo "sip-peer: calling $user at $target"
}

event() {
  need_sipp
  local user="${1:?usage: tools/sip-peer.sh event USER EVENT [HEADER...]}" name="${2:?usage: tools/sip-peer.sh event USER EVENT [HEADER...]}" target header
  shift 2
  target="$(contact_of "$user")"
  if [ -z "$target" ]; then
    echo "sip-peer: $user has not registered with the proxy" >&2
    exit 1
  fi
  mkdir -p "$dir"
  cp "$scenarios/event.xml" "$dir/event.xml"
  for header in "$@"; do
    HEADER="$header" awk '{ print } /^ *X-Peer: sipp$/ { match($0, /^ */); printf "%s%s\n", substr($0, 1, RLENGTH), ENVIRON["HEADER"] }' \
      "$dir/event.xml" > "$dir/event.xml.new"
    mv "$dir/event.xml.new" "$dir/event.xml"
  done
  (cd "$dir" && timeout 20 sipp -sf event.xml -t t1 -i 127.0.0.1 -p "${SIP_PEER_EVENT_PORT:-5064}" -mp "$(media_port "${SIP_PEER_EVENT_PORT:-5064}")" \
    -m 1 -s "$user" -key caller "$caller" -key event "$name" -skip_rlimit -nostdin -trace_err -error_file "$dir/event-errors.log" "$target" > /dev/null 2>&1) || {
    echo "sip-peer: the event to $user at $target was not answered" >&2
    exit 1
  }
  echo "sip-peer: $name to $user at $target answered"
}

case "${1:-}" in
  start) start ;;
  call) shift; call "$@" ;;
  event) shift; event "$@" ;;
  stop) stop_one uac; stop_one proxy ;;
  status)
    echo "proxy: 127.0.0.1:$port $(pid_of proxy || true)"
    echo "uac: $(pid_of uac || true)"
    grep -E "REGISTERED|FORBIDDEN" "$dir/proxy-logs.log" 2> /dev/null || true
    ;;
  *)
    awk 'NR > 1 && /^#/ { sub(/^# ?/, ""); print; next } NR > 1 { exit }' "$0"
    exit 2
    ;;
esac

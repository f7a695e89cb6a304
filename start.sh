#!/usr/bin/env bash
# Starts the app as a phone does, under Robolectric as the host: first the servers it talks to
# (tools/servers.sh: the backend stand-in and prosody; tools/sip-peer.sh: the sipp SIP peer), then
# the manifest's application and its launcher activity; prints the screen and writes
# app/target/launch/<Activity>.png.
#   ./start.sh        the launcher screen
#   ./start.sh ID     ... then clicks the view @id/ID and shows what that opens
set -euo pipefail
cd "$(dirname "$0")"
bash tools/install-aapt.sh
tools/servers.sh start
tools/sip-peer.sh start
exec mvn -q test -Dtest=LaunchApp ${1:+-Dlaunch.click=$1}

#!/usr/bin/env bash
# One command from a clean checkout: installs Debian's aapt and framework-res.apk if missing,
# builds the app (the files that compile, see README) and runs every test.
#   ./build.sh [extra mvn args]
set -euo pipefail
cd "$(dirname "$0")"
bash tools/install-aapt.sh
exec mvn -B --no-transfer-progress test "$@"

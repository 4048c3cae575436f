#!/usr/bin/env bash
# Builds the plug-in and its test fragment and runs the tests inside the Eclipse host (start.sh)
# under Xvfb, on a new workspace and with the system directory src/test/data/system (given as
# PE_SYSTEM_DIR). The fragment prints "N passed, N failed" and closes the workbench; this script
# fails when a test fails or no such line comes within the time bound.
set -uo pipefail
top=$(cd "$(dirname "$0")" && pwd)
run=$top/target/test-run
rm -rf "$run" && mkdir -p "$run"
cp -r "$top/src/test/data/system" "$run/system"
export PE_SYSTEM_DIR=$run/system
export LORRIDOR_EXTRA_BUNDLES=$top/target/com.freescale.lorridor.configuration-1.0.0-tests.jar
unset DISPLAY
timeout "${TEST_TIMEOUT:-900}" "$top/start.sh" "$run/workspace" -PExCDE 2>&1 | tee "$run/output.log"
line=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$run/output.log" | tail -1)
[ -n "$line" ] || { echo "The tests did not run to their end."; exit 1; }
case $line in *", 0 failed") exit 0 ;; *) exit 1 ;; esac

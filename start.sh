#!/usr/bin/env bash
# Builds the plug-in, puts together its Eclipse IDE (host/assemble.sh) and starts the IDE on the
# workspace given (host/target/workspace by default), on $DISPLAY or, without one, under Xvfb.
# Extra arguments after the workspace go to Eclipse, e.g. -PExFSLdebug.
#   ./start.sh [workspace] [eclipse arguments ...]
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
workspace=${1:-$top/host/target/workspace}
shift || true
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -1)
  export JAVA_HOME
fi
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$workspace" "$@"
fi
host=$("$top/host/assemble.sh" ${LORRIDOR_EXTRA_BUNDLES:-})
# Eclipse ends with exit code 23 when it asks to be restarted, as its own launcher does.
while :; do
  rc=0
  "$JAVA_HOME/bin/java" -Dosgi.install.area="file:$host/" -Dosgi.framework="file:$(ls "$host"/plugins/org.eclipse.osgi-*.jar)" \
    -jar "$host"/plugins/org.eclipse.equinox.launcher-*.jar \
    -configuration "$host/configuration" -data "$workspace" -consoleLog "$@" || rc=$?
  [ "$rc" = 23 ] || exit "$rc"
done

#!/usr/bin/env bash
# Builds the plug-in and puts together the Eclipse IDE that hosts it, in host/target/eclipse:
# plugins/ (bundles from Maven Central, the batik bundle, the plug-in and the bundles given as
# arguments), configuration/config.ini, and an empty LorriDor system directory in the install
# area, where the plug-in looks for one. Prints the IDE's folder.
#   host/assemble.sh [extra bundle jar ...]
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
host=$top/host/target/eclipse
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -1)
  export JAVA_HOME
fi

mvn -q -B -f "$top/pom.xml" package >&2
mvn -q -B -f "$top/host/pom.xml" package >&2

# The batik jars, which are no bundles, become one bundle org.apache.batik.css.
batik=$host/plugins/org.apache.batik.css_1.19.0.jar
if [ ! -f "$batik" ]; then
  tmp=$(mktemp -d)
  for j in "$top"/host/target/batik/*.jar; do
    unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$tmp/content"
  done
  exports=$(cd "$tmp/content" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||; s|/|.|g' | sort -u |
    awk '{ printf "%s%s;version=\"%s\"", (NR > 1 ? "," : ""), $0, ($0 ~ /^org\.w3c\.css\.sac/ ? "1.3.0" : "1.19.0") }')
  { echo "Manifest-Version: 1.0"
    echo "Bundle-ManifestVersion: 2"
    echo "Bundle-SymbolicName: org.apache.batik.css"
    echo "Bundle-Version: 1.19.0"
    echo "Export-Package: $exports" | awk '{ print substr($0, 1, 72); for (i = 73; i <= length($0); i += 71) print " " substr($0, i, 71) }'
  } > "$tmp/MANIFEST.MF"
  "$JAVA_HOME/bin/jar" --create --file "$batik" --manifest "$tmp/MANIFEST.MF" -C "$tmp/content" .
  rm -rf "$tmp"
fi

rm -f "$host"/plugins/com.freescale.lorridor.configuration*.jar
cp "$top"/target/com.freescale.lorridor.configuration-*[0-9].jar "$@" "$host/plugins/"
mkdir -p "$host/LorriDor" "$host/configuration"

bundles=
for j in "$host"/plugins/*.jar; do
  name=$(basename "$j")
  case $name in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|org.apache.aries.spifly.dynamic.bundle-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles="$bundles${bundles:+,}reference\\:file\\:$j$start"
done
# osgi.clean: the plug-in is rebuilt in place, so no cached registry or manifest of it is kept.
cat > "$host/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.clean=true
INI
echo "$host"

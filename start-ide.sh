#!/bin/bash
# Starts the Eclipse 4.26 IDE with this plug-in on $DISPLAY.
# Usage: bash start-ide.sh [WORKSPACE]   (default workspace: ~/heap-analyzer-workspace)
# Debian serves the Eclipse bundles; Maven Central the few it lacks (pom.xml, host-bundles).
set -e
cd "$(dirname "$0")"
WORKSPACE=$(realpath -m "${1:-$HOME/heap-analyzer-workspace}")
IDE=$PWD/target/ide
DEBIAN_PACKAGES="libeclipse-ui-ide-application-java libeclipse-jdt-ui-java libeclipse-compare-java
 libeclipse-ui-views-java libequinox-launcher-java libbatik-java libsac-java libequinox-event-java
 libcommons-jxpath-java libeclipse-emf-ecore-change-java libeclipse-ui-navigator-resources-java"
# Jars of /usr/share/java that are OSGi bundles the workbench needs.
SHARED_JAVA_BUNDLES="atinject-jsr330-api batik-css batik-gui-util batik-i18n batik-util commons-jxpath
 equinox-event geronimo-annotation-1.3-spec icu4j sac"

missing=$(for p in $DEBIAN_PACKAGES; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

mvn -q -DskipTests package dependency:copy@host-bundles

rm -rf "$IDE" && mkdir -p "$IDE/plugins" "$IDE/configuration"
for jar in /usr/lib/eclipse/plugins/*.jar target/host-bundles/*.jar target/com.fenreren.heap.analyzer-*.jar; do
  ln -s "$(realpath "$jar")" "$IDE/plugins/"
done
for name in $SHARED_JAVA_BUNDLES; do
  jar=$(realpath "/usr/share/java/$name.jar")
  # Some of them are linked among Eclipse's plugins already.
  realpath "$IDE"/plugins/*.jar | grep -qx "$jar" || ln -s "$jar" "$IDE/plugins/"
done

bundles=""
for jar in "$IDE"/plugins/*.jar; do
  name=$(basename "$jar")
  case "$name" in org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;; esac
  entry="reference:file:$jar"
  case "$name" in
    org.apache.felix.scr-*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) entry="$entry@2:start" ;;
    org.eclipse.core.runtime_*) entry="$entry@start" ;;
  esac
  bundles="$bundles${bundles:+,}$entry"
done
cat > "$IDE/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.framework=file:/usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar
INI

exec java -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_1.6.400.jar -install "$IDE" \
  -configuration "$IDE/configuration" -data "$WORKSPACE" -consoleLog "${@:2}"

#!/usr/bin/env bash
# Builds the plug-in and an Eclipse IDE runtime from Maven Central (target/eclipse), then
#   bash bert.sh start WORKSPACE   starts the Eclipse IDE workbench with the plug-in, on WORKSPACE
#   bash bert.sh test              builds and runs every test (the workbench ones under Xvfb
#                                  when there is no display)
set -eu
[ "${1:-}" = start ] && [ $# -eq 2 ] && workspace=$(realpath -m "$2")
cd "$(dirname "$0")"
# Today's Eclipse bundles need Java 21 or newer: the Temurin 25 JDK, whose folder name ends in
# the machine's architecture. BertBuilder runs java and javac from PATH.
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
# dumpObjectState reflects into the JDK's objects (a boxed return value, a list)
export JDK_JAVA_OPTIONS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED"
case "${1:-}" in
start)
	[ -n "${workspace:-}" ] || { echo "usage: bash bert.sh start WORKSPACE" >&2; exit 2; }
	mvn -B -q package -DskipTests
	exec java -jar target/eclipse/plugins/org.eclipse.osgi-*.jar -configuration target/eclipse/configuration \
		-data "$workspace" -consoleLog
	;;
test)
	if [ -z "${DISPLAY:-}" ]; then
		Xvfb :97 -screen 0 1280x1024x24 >/dev/null 2>&1 &
		trap "kill $! 2>/dev/null || true" EXIT
		export DISPLAY=:97
		sleep 2
	fi
	mvn -B verify
	;;
*)
	echo "usage: bash bert.sh start WORKSPACE | bash bert.sh test" >&2
	exit 2
	;;
esac

#!/bin/sh
# Builds the game and starts it in a MicroEmulator window, on a 240x320 phone screen.
# With no display: xvfb-run -a ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--device device/device.xml com.sinaflying.engine.GameMIDlet

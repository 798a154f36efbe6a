#!/bin/sh
# Starts the stand-in phone (stubs/Handy.java) on a pseudo-terminal and the program with its
# Handy tab, in the working directory target/handy of this checkout.
root=$(cd "$(dirname "$0")/.." && pwd)
work="$root/target/handy"
mkdir -p "$work" && cd "$work" || exit 1
# nrjavaserial brings its own native library; this file only opens the Handy tab
touch rxtxSerial.dll
socat pty,raw,echo=0,link="$work/port" EXEC:"java $root/stubs/Handy.java" &
trap 'kill $!' EXIT
mvn -q -f "$root/pom.xml" compile exec:java -Dgnu.io.rxtx.SerialPorts="$work/port"

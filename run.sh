#!/usr/bin/env bash
# ./run.sh test: builds the app from a clean checkout and runs its tests under Robolectric.
# ./run.sh start: starts the stand-in servers, then the app under Robolectric as its host, and
# writes what the screen shows to a PNG file.
set -euo pipefail
cd "$(dirname "$0")"

# Debian's aapt and framework resources build R and the resource package; unzip opens the AARs.
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null || need="$need unzip"
command -v npm >/dev/null || need="$need npm"
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
    apt-get update -qq && apt-get install -y -qq $need
fi

case "${1:-test}" in
    test) mvn -B -ntp test ;;
    start)
        mvn -B -ntp -q test-compile
        cp="target/test-classes:target/classes:$(cat target/host-classpath.txt)"
        java -Dstub.keystore=target/stub-tls.p12 -cp "$cp" standin.StandInServer stubs &
        server=$!
        trap 'kill $server 2>/dev/null || true' EXIT
        sleep 2
        java @target/host-jvm.args -cp "$cp" org.junit.runner.JUnitCore standin.AppHost
        ;;
    *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac

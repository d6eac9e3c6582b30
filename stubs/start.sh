#!/usr/bin/env bash
# The one start command: runs the applet the way its page does. stubs/BrowserPage.java stands in
# for the page and its browser's Java plug-in, python3's http.server on 127.0.0.1 for the meeting
# service's download server, and stubs/make-pack.sh makes the pack it serves.
# Usage: stubs/start.sh SESSION USER [join]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime

pack=$(mktemp -d)
size=$(stubs/make-pack.sh "$pack")
port=8765
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$pack" >/dev/null 2>&1 &
server=$!
trap 'kill "$server"; rm -r "$pack"' EXIT
for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done

# A new local folder, so that the pack is downloaded as on a first start.
rm -rf /tmp/garvovia-meeting

run=()
# java.applet.Applet needs a display.
if [ -z "${DISPLAY:-}" ]; then
	command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb >/dev/null; }
	run=(xvfb-run -a)
fi
"${run[@]}" java -cp "target/classes:target/dependency/*" stubs/BrowserPage.java "http://127.0.0.1:$port/pack.zip" "$size" "$@"

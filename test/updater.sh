#!/usr/bin/env bash
# The updater's test: runs the packaged updater through stubs/run, once with the stand-in update
# server serving a new WorkflowPulse.jar, once with nothing listening on 8445, and twice with a
# download that drops midway. Run it after `mvn -q package`.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
passed=0 failed=0
check() { # check WHAT COMMAND...
  if "${@:2}"; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAIL: $1"; fi
}
launched() { # launched DIR BUILD: the relaunched stand-in, waited for up to 20 s, is BUILD
  for i in $(seq 100); do [ -s "$1/app/launched.txt" ] && break; sleep 0.2; done
  [ "$(cat "$1/app/launched.txt" 2>/dev/null)" = "$2" ]
}
dropped() { # dropped close|stall DIR: the server sends the jar's first 100 bytes, then closes or stalls
  mkdir -p "$2/served"
  python3 - "$2/served" "$1" 2>"$2/server.log" <<'EOF' &
import http.server, os, sys, time
class DroppedDownload(http.server.SimpleHTTPRequestHandler):
    def copyfile(self, source, outputfile):
        outputfile.write(source.read(100))
        if sys.argv[2] == "stall": time.sleep(600)
os.chdir(sys.argv[1])
http.server.ThreadingHTTPServer(("127.0.0.1", 8445), DroppedDownload).serve_forever()
EOF
  SERVE=no timeout 60 bash "$root/stubs/run" "$2" >"$2/run.log" 2>&1
  kill $!
  check "after a $1 midway the old build is kept and relaunched" launched "$2" old
}
served=$(mktemp -d) down=$(mktemp -d) closed=$(mktemp -d) stalled=$(mktemp -d)
trap 'rm -rf "$served" "$down" "$closed" "$stalled"' EXIT

bash "$root/stubs/run" "$served" >"$served/run.log" 2>&1
check "the served jar replaces the old one" cmp "$served/served/WorkflowPulse.jar" "$served/app/WorkflowPulse.jar"
check "newWorkflowPulse.jar is gone" [ ! -e "$served/app/newWorkflowPulse.jar" ]
check "the new build is relaunched" launched "$served" new

SERVE=no bash "$root/stubs/run" "$down" >"$down/run.log" 2>&1
check "without a server the old jar stays" cmp "$down/old.jar" "$down/app/WorkflowPulse.jar"
check "without a server the old build is relaunched" launched "$down" old
dropped close "$closed"
dropped stall "$stalled"

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]

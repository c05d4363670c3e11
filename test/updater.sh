#!/usr/bin/env bash
# The updater's test: runs the packaged updater through stubs/run, once with the stand-in update
# server serving a new WorkflowPulse.jar, once with nothing listening on 8445. Run it after
# `mvn -q package`.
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
served=$(mktemp -d) down=$(mktemp -d)
trap 'rm -rf "$served" "$down"' EXIT

bash "$root/stubs/run" "$served" >"$served/run.log" 2>&1
check "the served jar replaces the old one" cmp "$served/served/WorkflowPulse.jar" "$served/app/WorkflowPulse.jar"
check "newWorkflowPulse.jar is gone" [ ! -e "$served/app/newWorkflowPulse.jar" ]
check "the new build is relaunched" launched "$served" new

SERVE=no bash "$root/stubs/run" "$down" >"$down/run.log" 2>&1
check "without a server the old jar stays" cmp "$down/old.jar" "$down/app/WorkflowPulse.jar"
check "without a server the old build is relaunched" launched "$down" old

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]

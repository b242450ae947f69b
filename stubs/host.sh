#!/usr/bin/env bash
# Starts the host stand-in in target/home (built by mvn package) with MariaDB up, and invokes the
# services given as pairs: folder:service input.xml|- ...
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
bash "$root/stubs/db/mariadb.sh" >/dev/null
args=()
for a in "$@"; do
  if [ -f "$a" ]; then args+=("$(cd "$(dirname "$a")" && pwd)/$(basename "$a")"); else args+=("$a"); fi
done
cd "$root/target/home"
exec java -Dlog4j.configuration=file:config/log4j.properties -cp "$root/target/classes:$root/target/lib/*" com.wm.app.b2b.server.Server "${args[@]}"

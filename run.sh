#!/usr/bin/env bash
# Starts PondLife: serves target/web (built by `mvn package`) over HTTP on 127.0.0.1 and opens
# PondLife.jnlp in IcedTea-Web's javaws. Arguments go on to javaws, e.g. -param language=en.
# The port comes from PONDLIFE_PORT (default 8000). The server stops when javaws exits.
set -e
cd "$(dirname "$0")/target/web"
port="${PONDLIFE_PORT:-8000}"
python3 -m http.server --bind 127.0.0.1 "$port" > /dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do
	(: < "/dev/tcp/127.0.0.1/$port") 2> /dev/null && break
	sleep 0.1
done
javaws -Xnofork -jnlp "http://127.0.0.1:$port/PondLife.jnlp" "$@"

#!/usr/bin/env bash
# Builds if needed, starts the Mongo stand-in (unless its port is already served) and the
# application in production mode on http://localhost:9000. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile
[ cp.txt -nt pom.xml ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=cp.txt -DincludeScope=runtime
CP="target/classes:conf:$(cat cp.txt)${CLASSPATH:+:$CLASSPATH}"
mkdir -p logs
PORT=$(sed -n '/^mongoDB/,/}/s/^ *port *= *\([0-9]*\).*/\1/p' conf/application.conf)
up() { (exec 3<>/dev/tcp/localhost/"$PORT") 2>/dev/null; }
if ! up; then
  java -cp "$CP" stubs.mongo.MongoStandIn > logs/mongo-stand-in.log 2>&1 &
  MONGO=$!
  trap 'kill $MONGO 2>/dev/null' EXIT
  for _ in $(seq 60); do up && break; sleep 0.5; done
  up || { echo "Mongo stand-in did not start, see logs/mongo-stand-in.log" >&2; exit 1; }
fi
java --add-opens java.base/java.lang=ALL-UNNAMED --add-exports java.base/sun.net.www.protocol.file=ALL-UNNAMED -cp "$CP" -Dhttp.port=9000 \
  -Dplay.server.pidfile.path=/dev/null play.core.server.ProdServerStart

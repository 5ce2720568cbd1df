#!/bin/sh
# Stand-in for the app's server: compiles it into target/stub-server/ and starts it on
# 127.0.0.1:80 and, over TLS, 443 (needs root for both), reading stubs/server/data.tsv. Run
# from anywhere.
set -e
cd "$(dirname "$0")/../.."
mkdir -p target/stub-server
javac -encoding UTF-8 -d target/stub-server stubs/server/src/stubserver/*.java
exec java -Dstub.server.dir=stubs/server -cp target/stub-server stubserver.StubServer

#!/bin/bash
# Starts the stand-ins for the shop's servers on this machine, then runs the given command (if any):
# - the shop's web server: python3's http.server on 127.0.0.1:80, serving target/www, a copy of
#   stubs/www plus the catalog database (schema + stubs/catalog-sample.sql) and the app's package;
# - the ERP's SQL Server: stubs.TdsServer on 127.0.0.1:1433 over stubs/erp.sql.
# stubs/hosts points shop.example, resources.example and sql.example at 127.0.0.1.
# With a command, it ends both stand-ins by process id when the command ends and exits with its status;
# without one, it leaves them running and prints their ids, to be stopped with `kill ID`.
# If a stand-in exits before it listens (its port taken by another process), it prints that log and fails.
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] && [ -f target/test-classes/stubs/TdsServer.class ] || mvn -B -q test-compile
rm -rf target/www && cp -r stubs/www target/www
python3 -c "import sqlite3,sys; db=sqlite3.connect(sys.argv[1]); [db.executescript(open(f).read()) for f in sys.argv[2:]]; db.commit()" \
    target/www/image/db/catalog.db src/main/assets/catalog.sql stubs/catalog-sample.sql
cp target/resources.ap_ target/www/image/apk/ProductCatalog.apk
nohup python3 -m http.server 80 --bind 127.0.0.1 --directory target/www > target/www.log 2>&1 &
web=$!
nohup java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.TdsServer stubs/erp.sql > target/tds.log 2>&1 &
tds=$!
trap 'kill $web $tds 2>/dev/null; wait $web $tds || true' EXIT
for stand_in in "$web 80 target/www.log" "$tds 1433 target/tds.log"; do
    read -r pid port log <<< "$stand_in"
    for i in $(seq 100); do
        kill -0 $pid 2>/dev/null || { cat $log; echo "serve.sh: the stand-in for port $port exited" >&2; exit 1; }
        ss -ltnpH "sport = :$port" | grep -q "pid=$pid," && break; sleep 0.2
    done
done
if [ $# -eq 0 ]; then trap - EXIT; echo "stand-ins running: web $web, tds $tds (stop with: kill $web $tds)"; exit 0; fi
"$@"

#!/bin/bash
# Starts the stand-ins for the shop's servers on this machine, then runs the given command (if any):
# - the shop's web server: python3's http.server on 127.0.0.1:80, serving target/www, a copy of
#   stubs/www plus the catalog database (schema + stubs/catalog-sample.sql) and the app's package;
# - the ERP's SQL Server: stubs.TdsServer on 127.0.0.1:1433 over stubs/erp.sql.
# stubs/hosts points shop.example, resources.example and sql.example at 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] && [ -f target/test-classes/stubs/TdsServer.class ] || mvn -B -q test-compile
rm -rf target/www && cp -r stubs/www target/www
python3 -c "import sqlite3,sys; db=sqlite3.connect(sys.argv[1]); [db.executescript(open(f).read()) for f in sys.argv[2:]]; db.commit()" \
    target/www/image/db/catalog.db src/main/assets/catalog.sql stubs/catalog-sample.sql
cp target/resources.ap_ target/www/image/apk/ProductCatalog.apk
pkill -f "http.server 80 --bind 127.0.0.1" || true
pkill -f "stubs.TdsServer" || true
nohup python3 -m http.server 80 --bind 127.0.0.1 --directory target/www > target/www.log 2>&1 &
nohup java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.TdsServer stubs/erp.sql > target/tds.log 2>&1 &
for port in 80 1433; do
    for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
[ $# -eq 0 ] || exec "$@"

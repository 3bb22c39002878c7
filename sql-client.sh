#!/usr/bin/env bash
# Starts Apache Flink's SQL client embedded on a local mini cluster, with every connector of this
# project on its classpath. Usage: ./sql-client.sh [-f file.sql]. Build first: mvn -B -DskipTests package
set -e
root=$(cd "$(dirname "$0")" && pwd)
lib="$root/dist/target/lib"
if [ ! -d "$lib" ]; then
    echo "$lib is missing: run 'mvn -B -DskipTests package' first" >&2
    exit 1
fi
opens=""
for p in java.lang java.lang.reflect java.util java.util.concurrent java.util.concurrent.atomic \
         java.io java.net java.nio sun.nio.ch java.time java.math java.text; do
    opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
done
export FLINK_CONF_DIR="$root/conf"
exec java $opens --add-opens=java.sql/java.sql=ALL-UNNAMED $JAVA_OPTS -cp "$lib/*" \
    org.apache.flink.table.client.SqlClient "$@"

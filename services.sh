#!/usr/bin/env bash
# Starts (or stops) the real servers that the tests and the SQL client use, on 127.0.0.1, installing
# what is missing from Debian's packages. Ports come from the environment, with these defaults:
#   REDIS_PORT=16379                       Redis
#   REDIS_AUTH_PORT=16380                  Redis with requirepass $REDIS_PASSWORD (default: secret)
#   REDIS_CLUSTER_PORTS="17000 17001 17002" a three-node Redis cluster
#   PG_PORT=15432                          PostgreSQL, user postgres (trust), database postgres
#   MARIADB_PORT=13306                     MariaDB, user flink, password flink, database test
#   KAFKA_PORT=19092                       Apache Kafka 3.4.0, single-node KRaft (controller on KAFKA_PORT+1)
#   ROCKETMQ_NAMESRV_PORT=19876            Apache RocketMQ 4.9.7 name server, its broker on 20911
#   ROCKETMQ_ACL_NAMESRV_PORT=19877        a second one whose broker (20921) checks ACL: account RocketMQ / 12345678
# Usage: ./services.sh start|stop
set -euo pipefail
dir=${SERVICES_DIR:-/tmp/connector-services}
REDIS_PORT=${REDIS_PORT:-16379}
REDIS_AUTH_PORT=${REDIS_AUTH_PORT:-16380}
REDIS_PASSWORD=${REDIS_PASSWORD:-secret}
REDIS_CLUSTER_PORTS=${REDIS_CLUSTER_PORTS:-17000 17001 17002}
PG_PORT=${PG_PORT:-15432}
MARIADB_PORT=${MARIADB_PORT:-13306}
KAFKA_PORT=${KAFKA_PORT:-19092}
ROCKETMQ_NAMESRV_PORT=${ROCKETMQ_NAMESRV_PORT:-19876}
ROCKETMQ_ACL_NAMESRV_PORT=${ROCKETMQ_ACL_NAMESRV_PORT:-19877}
root=$(cd "$(dirname "$0")" && pwd)

install() {
    local missing=()
    for pair in "$@"; do
        command -v "${pair%%:*}" >/dev/null || missing+=("${pair#*:}")
    done
    ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing+=(postgresql)
    if [ ${#missing[@]} -gt 0 ]; then
        apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
    fi
}

redis() {  # redis <port> [extra redis-server options...]
    local port=$1; shift
    mkdir -p "$dir/redis-$port"
    redis-server --port "$port" --bind 127.0.0.1 --dir "$dir/redis-$port" --save '' \
        --appendonly no --daemonize yes --logfile "$dir/redis-$port/log" "$@"
}

postgres() {
    local bin data=$dir/pg
    bin=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -1)")
    rm -rf "$data" && mkdir -p "$data" && chown postgres "$data"
    runuser -u postgres -- "$bin/initdb" -D "$data" -U postgres --auth=trust >/dev/null
    runuser -u postgres -- "$bin/pg_ctl" -D "$data" -l "$data/log" -w start \
        -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -k $data" >/dev/null
}

mariadb_() {
    local data=$dir/mariadb
    rm -rf "$data" && mkdir -p "$data" && chown mysql: "$data"
    mariadb-install-db --user=mysql --datadir="$data" >/dev/null
    setsid mariadbd --user=mysql --datadir="$data" --port="$MARIADB_PORT" --bind-address=127.0.0.1 \
        --socket="$data/sock" --pid-file="$data/pid" --log-error="$data/log" >/dev/null 2>&1 &
    until mariadb-admin --socket="$data/sock" ping >/dev/null 2>&1; do sleep 0.2; done
    mariadb --socket="$data/sock" -e "CREATE DATABASE IF NOT EXISTS test; CREATE USER 'flink'@'localhost' \
        IDENTIFIED BY 'flink'; GRANT ALL ON test.* TO 'flink'@'localhost';"
}

kafka() {  # the broker's jars come from Maven Central, through services/kafka/pom.xml
    local home=$dir/kafka
    rm -rf "$home" && mkdir -p "$home/data"
    mvn -B -q -f "$root/services/kafka/pom.xml" dependency:copy-dependencies -DoutputDirectory="$home/lib"
    printf '%s\n' process.roles=broker,controller node.id=1 \
        "controller.quorum.voters=1@127.0.0.1:$((KAFKA_PORT + 1))" \
        "listeners=PLAINTEXT://127.0.0.1:$KAFKA_PORT,CONTROLLER://127.0.0.1:$((KAFKA_PORT + 1))" \
        "advertised.listeners=PLAINTEXT://127.0.0.1:$KAFKA_PORT" controller.listener.names=CONTROLLER \
        listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT "log.dirs=$home/data" \
        num.partitions=2 offsets.topic.replication.factor=1 transaction.state.log.replication.factor=1 \
        transaction.state.log.min.isr=1 group.initial.rebalance.delay.ms=0 > "$home/server.properties"
    java -cp "$home/lib/*" kafka.tools.StorageTool format -c "$home/server.properties" \
        -t "$(java -cp "$home/lib/*" kafka.tools.StorageTool random-uuid 2>/dev/null)" >/dev/null 2>&1
    setsid java -Xmx512m -cp "$home/lib/*" kafka.Kafka "$home/server.properties" >"$home/log" 2>&1 &
    echo $! > "$home/pid"
    until (echo > "/dev/tcp/127.0.0.1/$KAFKA_PORT") 2>/dev/null; do sleep 0.2; done
}

rocketmq() {  # rocketmq <name> <namesrv port> <broker port> <acl: true|false>; jars from services/rocketmq/pom.xml
    local home=$dir/$1 jvm="-Xmx256m --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED"
    jvm="$jvm --add-opens=java.base/java.lang=ALL-UNNAMED --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED"
    rm -rf "$home" && mkdir -p "$home/conf" "$home/store"
    [ -d "$dir/rocketmq-lib" ] || mvn -B -q -f "$root/services/rocketmq/pom.xml" dependency:copy-dependencies \
        -DoutputDirectory="$dir/rocketmq-lib"
    for f in logback_namesrv.xml logback_broker.xml; do echo '<configuration/>' > "$home/conf/$f"; done
    printf '%s\n' accounts: '- accessKey: RocketMQ' '  secretKey: 12345678' '  admin: true' > "$home/conf/plain_acl.yml"
    echo "listenPort=$2" > "$home/namesrv.properties"
    printf '%s\n' brokerClusterName=$1 brokerName=$1-broker brokerId=0 "namesrvAddr=127.0.0.1:$2" "listenPort=$3" \
        "haListenPort=$(($3 + 1))" brokerIP1=127.0.0.1 "storePathRootDir=$home/store" autoCreateTopicEnable=true \
        mappedFileSizeCommitLog=67108864 enablePropertyFilter=true traceTopicEnable=true "aclEnable=$4" > "$home/broker.conf"
    setsid java $jvm -Drocketmq.home.dir="$home" -cp "$dir/rocketmq-lib/*" org.apache.rocketmq.namesrv.NamesrvStartup \
        -c "$home/namesrv.properties" >"$home/namesrv.log" 2>&1 &
    echo $! > "$home/pids"
    until (echo > "/dev/tcp/127.0.0.1/$2") 2>/dev/null; do sleep 0.2; done
    setsid java $jvm -Drocketmq.home.dir="$home" -cp "$dir/rocketmq-lib/*" org.apache.rocketmq.broker.BrokerStartup \
        -c "$home/broker.conf" >"$home/broker.log" 2>&1 &
    echo $! >> "$home/pids"
    until grep -q "boot success" "$home/broker.log" 2>/dev/null; do sleep 0.2; done
}

start() {
    install redis-server:redis-server redis-cli:redis-tools mariadbd:mariadb-server
    kafka
    rocketmq rocketmq "$ROCKETMQ_NAMESRV_PORT" 20911 false
    rocketmq rocketmq-acl "$ROCKETMQ_ACL_NAMESRV_PORT" 20921 true
    postgres
    mariadb_
    redis "$REDIS_PORT"
    redis "$REDIS_AUTH_PORT" --requirepass "$REDIS_PASSWORD"
    local nodes=()
    for port in $REDIS_CLUSTER_PORTS; do
        rm -f "$dir/redis-$port/nodes.conf"
        redis "$port" --cluster-enabled yes --cluster-config-file nodes.conf
        nodes+=("127.0.0.1:$port")
    done
    for port in $REDIS_PORT $REDIS_AUTH_PORT $REDIS_CLUSTER_PORTS; do
        until redis-cli -p "$port" --no-auth-warning -a "$REDIS_PASSWORD" ping >/dev/null 2>&1; do sleep 0.2; done
    done
    redis-cli --cluster create "${nodes[@]}" --cluster-replicas 0 --cluster-yes >/dev/null
    until redis-cli -p "${nodes[0]##*:}" cluster info | grep -q 'cluster_state:ok'; do sleep 0.2; done
    echo "services started"
}

stop() {
    runuser -u postgres -- "$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -1)")/pg_ctl" \
        -D "$dir/pg" -m fast stop >/dev/null 2>&1 || true
    mariadb-admin --socket="$dir/mariadb/sock" shutdown >/dev/null 2>&1 || true
    for port in $REDIS_PORT $REDIS_AUTH_PORT $REDIS_CLUSTER_PORTS; do
        redis-cli -p "$port" --no-auth-warning -a "$REDIS_PASSWORD" shutdown nosave >/dev/null 2>&1 || true
    done
    local pids
    pids=$(cat "$dir/kafka/pid" "$dir"/rocketmq*/pids 2>/dev/null || true)
    kill $pids 2>/dev/null || true
    for _ in $(seq 150); do kill -0 $pids 2>/dev/null || break; sleep 0.2; done
    echo "services stopped"
}

"${1:?usage: $0 start|stop}"

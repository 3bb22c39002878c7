#!/usr/bin/env bash
# Starts (or stops) the real servers that the tests and the SQL client use, on 127.0.0.1, installing
# what is missing from Debian's packages. Ports come from the environment, with these defaults:
#   REDIS_PORT=16379                       Redis
#   REDIS_AUTH_PORT=16380                  Redis with requirepass $REDIS_PASSWORD (default: secret)
#   REDIS_CLUSTER_PORTS="17000 17001 17002" a three-node Redis cluster
# Usage: ./services.sh start|stop
set -euo pipefail
dir=${SERVICES_DIR:-/tmp/connector-services}
REDIS_PORT=${REDIS_PORT:-16379}
REDIS_AUTH_PORT=${REDIS_AUTH_PORT:-16380}
REDIS_PASSWORD=${REDIS_PASSWORD:-secret}
REDIS_CLUSTER_PORTS=${REDIS_CLUSTER_PORTS:-17000 17001 17002}

install() {
    local missing=()
    for pair in "$@"; do
        command -v "${pair%%:*}" >/dev/null || missing+=("${pair#*:}")
    done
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

start() {
    install redis-server:redis-server redis-cli:redis-tools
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
    for port in $REDIS_PORT $REDIS_AUTH_PORT $REDIS_CLUSTER_PORTS; do
        redis-cli -p "$port" --no-auth-warning -a "$REDIS_PASSWORD" shutdown nosave >/dev/null 2>&1 || true
    done
    echo "services stopped"
}

"${1:?usage: $0 start|stop}"

#!/bin/bash
# Checks that the target host reaches the server's socket daemon at THOR_SERVER_IP:THOR_SERVER_PORT.
# Piped to "bash -s"; anything written to stderr fails the step.

server_ip="${THOR_SERVER_IP}"
server_port="${THOR_SERVER_PORT}"

if [ -z "${server_ip}" ] || [ -z "${server_port}" ]; then
    echo "The profiler/guardian server is not reachable, no server address is given." >&2
    exit 1
fi

if command -v timeout > /dev/null 2>&1; then
    timeout 3 bash -c "exec 3<>/dev/tcp/${server_ip}/${server_port}" > /dev/null 2>&1
else
    bash -c "exec 3<>/dev/tcp/${server_ip}/${server_port}" > /dev/null 2>&1
fi

if [ $? -ne 0 ]; then
    echo "The profiler/guardian server is not reachable, ip: ${server_ip}, port: ${server_port}" >&2
    exit 1
fi
echo "server ${server_ip}:${server_port} is reachable"
exit 0

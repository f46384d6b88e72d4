#!/bin/bash
# Starts the guardian from its home THOR_GUARDIAN_DEPLOY_BASE_DIR/THOR_GUARDIAN_DIR, connecting to
# THOR_SERVER_IP:THOR_SERVER_PORT. Piped to "bash -s"; anything written to stderr fails the step.

base_dir="${THOR_GUARDIAN_DEPLOY_BASE_DIR:-/tmp}"
home_dir="${base_dir}/${THOR_GUARDIAN_DIR}"

fail() {
    echo "failed to start the guardian: $1" >&2
    exit 1
}

java_home="${JAVA_HOME}"
if [ -z "${java_home}" ] || [ ! -x "${java_home}/bin/java" ]; then
    java_bin=$(readlink -f "$(command -v java 2> /dev/null)" 2> /dev/null)
    java_home=$(dirname "$(dirname "${java_bin}")")
fi
java="${java_home}/bin/java"
[ -x "${java}" ] || fail "no java is found"
[ -f "${home_dir}/pki/guardian_id" ] || fail "${home_dir}/pki/guardian_id is not found"

logback_option=""
if [ -f "${home_dir}/config/logback.xml" ]; then
    logback_option="-Dlogback.configurationFile=${home_dir}/config/logback.xml"
fi

cd "${home_dir}" > /dev/null 2>&1 || fail "cannot enter ${home_dir}"
# -DTHOR_GUARDIAN_DIR marks the process as a guardian: the guardian refuses to start twice for one
# id, and undeploy.sh finds it by this option.
nohup "${java}" -DTHOR_GUARDIAN_DIR="${home_dir}" -Xmx512m ${logback_option} \
    --add-exports jdk.attach/sun.tools.attach=ALL-UNNAMED \
    --add-exports jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED \
    --add-exports jdk.internal.jvmstat/sun.jvmstat.monitor.event=ALL-UNNAMED \
    -cp "${home_dir}/lib/*" com.huawei.thor.guardian.ThorGuardianApp \
    -h "${THOR_SERVER_IP}" -p "${THOR_SERVER_PORT}" -n "$(hostname 2> /dev/null)" \
    > "${home_dir}/log/guardian.out" 2>&1 < /dev/null &
pid=$!

sleep 3
if ! kill -0 "${pid}" > /dev/null 2>&1; then
    fail "the guardian exited, see ${home_dir}/log/guardian.out: $(tail -n 5 "${home_dir}/log/guardian.out" 2> /dev/null | tr '\n' ' ')"
fi
echo "guardian ${THOR_GUARDIAN_ID} is started, pid ${pid}"
exit 0

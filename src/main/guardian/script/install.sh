#!/bin/sh
# Installs and starts a guardian inside a container. The Kubernetes guardian uploads this script
# with thor-guardian.tar and the root certificate to one directory (/tmp/devkit) and runs
#   install.sh <server host> <server port> <guardian id>
# and removes that directory once this exits with 0, so everything needed is copied out first.

host="$1"
port="$2"
gid="$3"
src_dir=$(cd "$(dirname "$0")" && pwd)
home_dir="/tmp/thor-guardian-${gid}"
root_cert="7d9532e2-2201-40e3-b2a3-99ee820d81fc"

fail() {
    echo "failed to install the guardian: $1" >&2
    exit 1
}

[ -n "${host}" ] && [ -n "${port}" ] && [ -n "${gid}" ] || fail "usage: install.sh <host> <port> <guardian id>"

java_home="${JAVA_HOME}"
if [ -z "${java_home}" ] || [ ! -x "${java_home}/bin/java" ]; then
    java_bin=$(readlink -f "$(command -v java 2> /dev/null)" 2> /dev/null)
    java_home=$(dirname "$(dirname "${java_bin}")")
fi
java="${java_home}/bin/java"
[ -x "${java}" ] || fail "no java is found"

# A fresh home; its path names the guardian, as the guardian's own removal requires.
if [ -e "${home_dir}" ] && [ ! -L "${home_dir}" ]; then
    rm -rf "${home_dir}"
fi
(umask 077 && mkdir -p "${home_dir}") || fail "cannot create ${home_dir}"
tar -xf "${src_dir}/thor-guardian.tar" -C "${home_dir}" || fail "cannot unpack ${src_dir}/thor-guardian.tar"
mkdir -p "${home_dir}/pki" "${home_dir}/data" "${home_dir}/log" || fail "cannot create directories in ${home_dir}"
cp "${src_dir}/${root_cert}" "${home_dir}/pki/${root_cert}" || fail "no root certificate in ${src_dir}"
printf '%s\n' "${gid}" > "${home_dir}/pki/guardian_id" || fail "cannot write the guardian id"
chmod 700 "${home_dir}/pki"
# The target JVMs in the container may run as other users and write their records here.
chmod 777 "${home_dir}/data" "${home_dir}/log"

logback_option=""
if [ -f "${home_dir}/config/logback.xml" ]; then
    logback_option="-Dlogback.configurationFile=${home_dir}/config/logback.xml"
fi

cd "${home_dir}" || fail "cannot enter ${home_dir}"
nohup "${java}" -DTHOR_GUARDIAN_DIR="${home_dir}" -Xmx512m ${logback_option} \
    --add-exports jdk.attach/sun.tools.attach=ALL-UNNAMED \
    --add-exports jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED \
    --add-exports jdk.internal.jvmstat/sun.jvmstat.monitor.event=ALL-UNNAMED \
    -cp "${home_dir}/lib/*" com.huawei.thor.guardian.ThorGuardianApp \
    -h "${host}" -p "${port}" -n "$(hostname 2> /dev/null)" \
    > "${home_dir}/log/guardian.out" 2>&1 < /dev/null &
echo "guardian ${gid} is started in ${home_dir}, pid $!"
exit 0

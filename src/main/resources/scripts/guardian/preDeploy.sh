#!/bin/bash
# Checks that the target host can run the guardian and prepares an empty guardian home
# THOR_GUARDIAN_DEPLOY_BASE_DIR/THOR_GUARDIAN_DIR for the upload. Piped to "bash -s"; a failed
# check writes "preDeploy error:<n>" to stderr, which the server turns into its message.

base_dir="${THOR_GUARDIAN_DEPLOY_BASE_DIR:-/tmp}"
home_dir="${base_dir}/${THOR_GUARDIAN_DIR}"
min_java_version=17

fail() {
    echo "preDeploy error:$1 $2" >&2
    exit 1
}

# 13: only Linux hosts run the guardian.
if [ "$(uname -s 2> /dev/null)" != "Linux" ]; then
    fail 13 "the target server is not supported"
fi

# 10: basic commands the guardian and these scripts use.
for cmd in tar ps grep awk sed; do
    command -v "${cmd}" > /dev/null 2>&1 || fail 10 "command ${cmd} is not found"
done

# 6: a usable JAVA_HOME, taken from the environment or else from the java on the PATH.
java_home="${JAVA_HOME}"
if [ -z "${java_home}" ] || [ ! -x "${java_home}/bin/java" ]; then
    if [ -n "${java_home}" ]; then
        echo "JAVA_HOME is an invalid directory on target guardian: ${java_home}, the java on the PATH is used"
    fi
    java_bin=$(command -v java 2> /dev/null)
    [ -n "${java_bin}" ] || fail 6 "no java is found"
    java_bin=$(readlink -f "${java_bin}" 2> /dev/null)
    java_home=$(dirname "$(dirname "${java_bin}")")
fi
[ -x "${java_home}/bin/java" ] || fail 6 "JAVA_HOME ${java_home} is invalid"

# 12 and 5: the java runs and is recent enough.
version_output=$("${java_home}/bin/java" -version 2>&1) || fail 12 "failed to run ${java_home}/bin/java -version"
version=$(echo "${version_output}" | sed -n 's/.*version "\([^"]*\)".*/\1/p' | head -n 1)
major=${version%%.*}
if [ "${major}" = "1" ]; then
    major=$(echo "${version}" | cut -d. -f2)
fi
case "${major}" in
    ''|*[!0-9]*) fail 12 "unknown java version ${version}" ;;
esac
[ "${major}" -ge "${min_java_version}" ] || fail 5 "java ${version} is older than ${min_java_version}"

# 9 and 11: a full JDK with jcmd and the attach library.
[ -x "${java_home}/bin/jcmd" ] || fail 9 "${java_home}/bin/jcmd is not executable"
[ -f "${java_home}/lib/libattach.so" ] || fail 11 "${java_home}/lib/libattach.so is not found"

# 7: the modules behind attaching and the jvmstat counters.
modules=$("${java_home}/bin/java" --list-modules 2> /dev/null)
for module in jdk.attach jdk.internal.jvmstat; do
    echo "${modules}" | grep -q "^${module}@" || fail 7 "module ${module} is missing"
done

# A fresh home, readable by its owner only; undeploy.sh has removed any earlier one.
case "${home_dir}" in
    *guardian*) ;;
    *) fail 13 "invalid guardian directory ${home_dir}" ;;
esac
if [ -e "${home_dir}" ] && [ ! -L "${home_dir}" ]; then
    rm -rf "${home_dir}" > /dev/null 2>&1
fi
(umask 077 && mkdir -p "${home_dir}/pki") > /dev/null 2>&1 || fail 10 "cannot create ${home_dir}"
echo "target server is ready, java ${version} at ${java_home}"
exit 0

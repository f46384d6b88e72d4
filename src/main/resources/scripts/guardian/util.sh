#!/bin/bash
# Unpacks the uploaded guardian package in its home and writes the guardian id the guardian reads
# at start (pki/guardian_id, deleted once read). Runs after the package and the root certificate
# are uploaded. Piped to "bash -s"; anything written to stderr fails the step.
#
# Home layout: thor-guardian.tar (kept for installs into containers), lib/ (guardian jar, its
# libraries and native agent libraries), script/, pki/ (root certificate, guardian_id), data/
# (recordings being sent), log/.

base_dir="${THOR_GUARDIAN_DEPLOY_BASE_DIR:-/tmp}"
home_dir="${base_dir}/${THOR_GUARDIAN_DIR}"

fail() {
    echo "preDeploy error:$1 $2" >&2
    exit 1
}

[ -n "${THOR_GUARDIAN_ID}" ] || fail 7 "no guardian id is given"
[ -d "${home_dir}" ] && [ ! -L "${home_dir}" ] || fail 7 "guardian home ${home_dir} is not found"
package=$(ls "${home_dir}"/*.tar 2> /dev/null | head -n 1)
[ -n "${package}" ] || fail 7 "no guardian package is found in ${home_dir}"

tar -xf "${package}" -C "${home_dir}" > /dev/null 2>&1 || fail 7 "failed to unpack ${package}"
ls "${home_dir}"/lib/*.jar > /dev/null 2>&1 || fail 7 "the guardian package has no lib/*.jar"

mkdir -p "${home_dir}/data" "${home_dir}/log" "${home_dir}/pki" > /dev/null 2>&1 || fail 7 "cannot create directories in ${home_dir}"
printf '%s\n' "${THOR_GUARDIAN_ID}" > "${home_dir}/pki/guardian_id" 2> /dev/null || fail 7 "cannot write the guardian id"
chmod 700 "${home_dir}" "${home_dir}/pki" "${home_dir}/data" "${home_dir}/log" > /dev/null 2>&1
chmod 600 "${home_dir}/pki/guardian_id" > /dev/null 2>&1
if [ -d "${home_dir}/script" ]; then
    chmod 700 "${home_dir}"/script/*.sh > /dev/null 2>&1
fi
echo "guardian package is unpacked in ${home_dir}"
exit 0

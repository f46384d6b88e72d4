#!/bin/bash
# Stops the guardian of THOR_GUARDIAN_ID and removes its home
# THOR_GUARDIAN_DEPLOY_BASE_DIR/THOR_GUARDIAN_DIR. Piped to "bash -s"; anything written to stderr
# fails the step, and a guardian that is not installed is no error.

base_dir="${THOR_GUARDIAN_DEPLOY_BASE_DIR:-/tmp}"
guardian_dir="${THOR_GUARDIAN_DIR}"

if [ -z "${guardian_dir}" ]; then
    echo "no guardian directory is given, nothing to undeploy"
    exit 0
fi
home_dir="${base_dir}/${guardian_dir}"

# The guardian runs with -DTHOR_GUARDIAN_DIR=<home>; its shutdown hook removes the home itself.
guardian_pids() {
    ps -eo pid=,args= 2> /dev/null | grep -F -- "-DTHOR_GUARDIAN_DIR=${home_dir} " | grep -v grep | awk '{print $1}'
}

pids=$(guardian_pids)
if [ -n "${pids}" ]; then
    kill ${pids} > /dev/null 2>&1
    for _ in 1 2 3 4 5 6 7 8 9 10; do
        pids=$(guardian_pids)
        [ -z "${pids}" ] && break
        sleep 1
    done
    if [ -n "${pids}" ]; then
        kill -9 ${pids} > /dev/null 2>&1
    fi
fi

# Same rule as the guardian's own removal: only a real directory whose path names the guardian.
case "${home_dir}" in
    *guardian*)
        if [ -d "${home_dir}" ] && [ ! -L "${home_dir}" ]; then
            rm -rf "${home_dir}" > /dev/null 2>&1
        fi
        ;;
    *)
        ;;
esac
echo "guardian ${THOR_GUARDIAN_ID} is undeployed"
exit 0

#!/bin/bash
# Stand-in for a guardian target host: a local OpenSSH server with a password user whose login shell answers the
# deploy's platform checks ("uname -m", the CPU identification register) as a supported aarch64 host.
# Run as root: start-sshd.sh [port] [user] [password] [dir]; installs openssh-server (and procps, which the deploy
# scripts use) when missing, creates the user, writes the host keys and config into dir and starts sshd on
# 127.0.0.1:port. The deploy runs the java on the user's PATH (a full JDK 17+).
# start-sshd.sh --plain-user user password: only creates a password user without those answers, whose checks see
# this machine's own platform; the running sshd serves it too.
set -eu
if [ "${1:-}" = "--plain-user" ]; then
    id "$2" > /dev/null 2>&1 || useradd -m -s /bin/bash "$2"
    echo "$2:$3" | chpasswd
    exit 0
fi
port="${1:-2222}"
user="${2:-thorguard}"
password="${3:-Gu4rd!an-Pw}"
dir="${4:-/tmp/thor-sshd}"

if [ ! -x /usr/sbin/sshd ] || ! command -v ps > /dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server procps
fi
id "${user}" > /dev/null 2>&1 || useradd -m -s /bin/bash "${user}"
echo "${user}:${password}" | chpasswd
home=$(getent passwd "${user}" | cut -d: -f6)
if ! grep -q 'thor-target-stand-in' "${home}/.bashrc" 2> /dev/null; then
    rc=$(cat "${home}/.bashrc" 2> /dev/null || true)
    cat > "${home}/.bashrc" <<'RC'
# thor-target-stand-in: sshd runs commands through this shell; only these two queries get the aarch64 answers.
uname() { if [ "$*" = "-m" ]; then echo aarch64; else command uname "$@"; fi; }
cat() {
    if [ "$*" = "/sys/devices/system/cpu/cpu0/regs/identification/midr_el1" ]; then
        echo 0x00000000481fd010
    else
        command cat "$@"
    fi
}
RC
    printf '%s\n' "${rc}" >> "${home}/.bashrc"
    chown "${user}" "${home}/.bashrc"
fi

mkdir -p "${dir}" /run/sshd
[ -f "${dir}/host_ecdsa" ] || ssh-keygen -q -t ecdsa -N '' -f "${dir}/host_ecdsa"
cat > "${dir}/sshd_config" <<CFG
Port ${port}
ListenAddress 127.0.0.1
HostKey ${dir}/host_ecdsa
PidFile ${dir}/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
PermitRootLogin no
Subsystem sftp internal-sftp
CFG
# newer servers hold back a source that leaves without signing in, as every fingerprint read does
if /usr/sbin/sshd -t -f "${dir}/sshd_config" -o PerSourcePenalties=no > /dev/null 2>&1; then
    echo "PerSourcePenalties no" >> "${dir}/sshd_config"
fi
if [ -f "${dir}/sshd.pid" ] && kill -0 "$(command cat "${dir}/sshd.pid")" 2> /dev/null; then
    kill "$(command cat "${dir}/sshd.pid")"
    sleep 1
fi
/usr/sbin/sshd -f "${dir}/sshd_config" -E "${dir}/sshd.log"
echo "sshd on 127.0.0.1:${port}, user ${user}"

#!/bin/sh
# Stand-in build for the native agent library the project's Java agent loads next to it.
# Builds stubs/libagent/agent.c with the machine's gcc into the given .so path.
# Usage: build.sh <output .so path>
set -e
out=${1:?usage: build.sh <output .so path>}
dir=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    javac_path=$(command -v javac || true)
    if [ -n "$javac_path" ]; then
        JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac_path")")")
    fi
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "build.sh: no JDK include directory found (set JAVA_HOME)" >&2
    exit 1
fi
mkdir -p "$(dirname "$out")"
${CC:-gcc} -O2 -g -Wall -fPIC -shared -fvisibility=hidden \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out" "$dir/agent.c" -ldl -lpthread

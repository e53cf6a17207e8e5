#!/bin/bash
# Starts the upgrade precheck built by mvn -B package with the payload JSON given as the argument.
dir=$(cd "$(dirname "$0")" && pwd)
exec java $JAVA_OPTS -Dprecheck.scripts.dir="$dir" -cp "$dir/../target/*:$dir/../target/lib/*" \
    com.vmware.hybridity.upgrade.precheck.HcxUpgradePrecheckApplication "$@"

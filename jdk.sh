# Sourced by the README commands and .ci/run: points JAVA_HOME at Temurin 25.
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n1)
if [ -z "$JAVA_HOME" ]; then
    echo "No JDK 25 found: install Temurin 25 under /usr/lib/jvm/temurin-25-jdk-*" >&2
    return 1 2>/dev/null || exit 1
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

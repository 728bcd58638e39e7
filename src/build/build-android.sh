#!/usr/bin/env bash
# generate-sources step (exec-maven-plugin). Inputs from maven-dependency-plugin: target/aar-files/*.aar (support libs),
# target/test-aar-files/*.aar (Robolectric's androidx.test aars), target/arch/* (androidx lifecycle 2.0.0), target/asm.classpath.
set -euo pipefail; shopt -s nullglob
BASEDIR="$(cd "$(dirname "$0")/../.." && pwd)"; TARGET="${1:-$BASEDIR/target}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
CLASSES="$TARGET/classes"; GEN="$TARGET/generated-sources/r"; TESTCP="$TARGET/test-aar-classes"
rm -rf "$GEN" "$TARGET/aars" "$TESTCP"; mkdir -p "$CLASSES" "$GEN" "$TARGET/aars" "$TESTCP"
# 1. unpack support aars; their classes.jar (+ libs/*.jar) go straight into target/classes (compile + test classpath)
for aar in "$TARGET"/aar-files/*.aar; do unzip -qo "$aar" -d "$TARGET/aars/$(basename "$aar" .aar)"; done
for jar in "$TARGET"/aars/*/classes.jar "$TARGET"/aars/*/libs/*.jar; do unzip -qo "$jar" -d "$CLASSES"; done
# 2. test-only aars -> target/test-aar-classes (surefire additionalClasspathElements)
for aar in "$TARGET"/test-aar-files/*.aar; do
  unzip -p "$aar" classes.jar > "$TESTCP.jar" && unzip -qo "$TESTCP.jar" -d "$TESTCP"; rm -f "$TESTCP.jar"
done
rm -rf "$CLASSES/META-INF" "$TESTCP/META-INF"
# 3. android.arch.* 1.1.1 (not served) = androidx lifecycle/arch-core 2.0.0 with packages renamed back
java -cp "$(cat "$TARGET/asm.classpath")" "$BASEDIR/src/build/java/Relocate.java" "$CLASSES" "$TARGET"/arch/*
# 4. aapt: app res first (highest priority), library res as overlays; R.java for the app + every library with a non-empty R.txt
RES_ARGS=(-S "$BASEDIR/src/main/res"); PKGS=()
for d in "$TARGET"/aars/*; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)   # (support-/animated-vector-drawable share a package)
# 5. assets: the app's own, and for the test run those of src/test/assets beside them (the app ships none of these)
rm -rf "$TARGET/assets"; mkdir -p "$TARGET/assets"
for a in "$BASEDIR/src/main/assets" "$BASEDIR/src/test/assets"; do [ -d "$a" ] && cp -r "$a/." "$TARGET/assets/"; done
set -x
aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" -A "$TARGET/assets" -J "$GEN" --extra-packages "$EXTRA" -F "$TARGET/resources.ap_"

#!/usr/bin/env bash
# Run by the Maven build in generate-sources: unpacks the AARs' classes, builds R and the
# resource table with aapt, and builds the native resproxy stand-in with gcc.
# Arguments: the build folder (target) and the JDK's home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1 JH=$2
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/native"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"

res=() pkgs=()
for a in $(tr ':' ' ' < "$T/aars-test.txt"); do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  if grep -qF "$a" "$T/aars-main.txt"; then out=$T/classes; else out=$T/test-aar-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = "$T/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The checked-in R keeps its ids: aapt's copy of it must agree, then it is dropped.
app=com/calnera/lovegame/onesdk/R.java
for id in $(grep -o '[A-Za-z_]*=0x7f[0-9a-f]*' "src/main/java/$app"); do
  grep -q "int $id;" "$T/generated-sources/r/$app" || { echo "aapt gave another id than R.java: $id"; exit 1; }
done
rm "$T/generated-sources/r/$app"

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libresproxy.so" stubs/native/resproxy.c -lpthread

#!/usr/bin/env bash
# Builds target/resources.ap_ from src/main/res and the manifest with aapt2, keeping the ids of the
# committed R.java (aapt2's own R output is not used).
set -euo pipefail
out=${1:-target}
pkg=com.jallevan.newipc.sevenlinks
mkdir -p "$out"
awk -v pkg="$pkg" '
  /static final class/ { type = $5 }
  /static final int/ { split($5, kv, "="); sub(/;.*/, "", kv[2]); print pkg ":" type "/" kv[1] " = " kv[2] }
' src/main/java/com/jallevan/newipc/sevenlinks/R.java > "$out/stable-ids.txt"
rm -f "$out/res.zip"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" "$out/res.zip"

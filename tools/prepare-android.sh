#!/usr/bin/env bash
# Maven's side of the Android build: Maven never puts an AAR on a class path, so each AAR's
# classes.jar is unpacked into target/classes (test AARs into target/test-classes); then aapt links
# the manifest and resources, with WorkManager's own, into the resource apk that Robolectric reads
# (src/test/resources/com/android/tools/test_config.properties) and makes WorkManager's R class.
# The app's committed R.java stays as it is.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
for scope in main:classes test:test-classes; do
  dest=target/${scope#*:}
  mkdir -p "$dest"
  for aar in target/aar/${scope%:*}/*.aar; do
    (cd "$dest" && jar xf "../../$aar" classes.jar && jar xf classes.jar && rm classes.jar)
  done
done
rm -rf target/work-res target/generated-sources/r
mkdir -p target/work-res target/generated-sources/r
(cd target/work-res && jar xf ../aar/main/work-runtime-*.aar res)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S target/work-res/res --auto-add-overlay \
  --extra-packages androidx.work -I "$framework_res" -J target/generated-sources/r -F target/resources.ap_
rm -r target/generated-sources/r/com

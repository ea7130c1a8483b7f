#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes), then links the app's, Capacitor's and every AAR's
# resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res -S ../node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] || continue
  # aapt 1 takes <item type="id"/> but not the shorthand <id/>.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J generated-sources/r -F resources.ap_
# The app's own R.java is committed; res/values/public.xml keeps aapt's ids equal to it.
rm generated-sources/r/net/gardazo/pegosport/R.java

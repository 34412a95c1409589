#!/usr/bin/env bash
# Part of the Maven build (pom.xml runs it): unpacks the AndroidX AARs that Maven copied to target/aar,
# puts their classes into target/classes, and runs Debian's aapt over the app's and the AARs'
# resources: R classes into target/generated-sources/r, the resource package into target/app.ap_,
# and the config Robolectric reads it by.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/robolectric-config/com/android/tools
res=() packages=com.zennobex.dk206_view
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd $t/classes && jar xf "../../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is part of the app's own sources.
  if [ "$package" != androidx.cardview ]; then packages="$packages:$package"; fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/app.ap_ --extra-packages "$packages"
cat > $t/robolectric-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zennobex.dk206m_zennobex
EOF

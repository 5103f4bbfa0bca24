#!/usr/bin/env bash
# Links the app's resources with the AARs' (prepared by build/prepare-deps.sh) and writes R for all of them,
# and the properties through which Robolectric finds the linked resources.
set -euo pipefail
D=target/deps; G=target/generated-sources/r; T=target/generated-test-resources/com/android/tools
mkdir -p "$G" "$T"
# shellcheck disable=SC2046
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(cat "$D/aapt-res-args") \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F target/resources.ap_ \
  --extra-packages "$(cat "$D/extra-packages")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obsatec.android\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test_config.properties"

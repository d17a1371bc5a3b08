#!/usr/bin/env bash
# Puts the support library AARs (copied to target/aars by maven-dependency-plugin) on the class
# path, runs Debian's aapt once over the app's and their resources (R sources and the resource
# package), and writes the config that tells Robolectric where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  # Robolectric's own AAR (androidx.test) belongs on the test class path only.
  case $n in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = "$t/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=brarolio.fastsaver.instasave.repost
CONF
# The tests' stand-in for Instagram's servers (stubs/server): the app's host names lead to this
# machine, and the JVM trusts the server's own certificate.
printf '127.0.0.1 localhost www.instagram.com instagram.com i.instagram.com ig.me\n' > "$t/hosts"
if [ ! -f "$t/truststore.jks" ]; then
  rm -f "$t/server.jks"
  keytool -genkeypair -keystore "$t/server.jks" -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.instagram.com \
    -ext san=dns:www.instagram.com,dns:instagram.com,dns:i.instagram.com,dns:ig.me,dns:localhost
  keytool -exportcert -keystore "$t/server.jks" -storepass changeit -alias server -file "$t/server.crt"
  keytool -importcert -noprompt -keystore "$t/truststore.jks" -storepass changeit -alias server -file "$t/server.crt"
fi

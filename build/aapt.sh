#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# links the app's and the AARs' resources with aapt into target/resources.ap_ and R.java, tells
# Robolectric where they are, and makes the stub server's certificate, trust store and hosts file.
set -euo pipefail
frameworkRes=$1 pass=$2
t=target x=target/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
resArgs=() packages=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$t/aars/main/$name.aar" ]; then dest=classes; else dest=test-classes; fi
  d="$x/$name"
  unzip -qo "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/$dest"
  done
  if [ "$dest" = classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know some newer resource syntax; rewrite the unpacked copies
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resArgs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resArgs[@]}" -A src/main/assets -I "$frameworkRes" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
top=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.example.moniapplication
PROPS

# the stub server's certificate for the cloud's three host names, and the hosts file that points them here
if [ ! -f "$t/stub-trust.p12" ]; then
  rm -f "$t/stub-key.p12" "$t/stub.cer"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.tlink.io \
    -ext SAN=dns:api.tlink.io,dns:www.tlink.io,dns:ssl.tlink.io \
    -keystore "$t/stub-key.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" 2>/dev/null
  keytool -exportcert -alias stub -keystore "$t/stub-key.p12" -storepass "$pass" -file "$t/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$t/stub.cer" \
    -keystore "$t/stub-trust.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null
fi
printf '127.0.0.1 localhost api.tlink.io www.tlink.io\n127.0.0.2 ssl.tlink.io\n' > "$t/stub-hosts"

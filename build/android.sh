#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources.
# Puts each AAR's classes on the class path (Maven puts none there), links the app's resources
# with every library's through aapt into target/resources.ap_, writes the libraries' R classes
# into target/generated-sources/aapt, checks that R.java's ids are the ones aapt gave, and writes
# Robolectric's test_config.properties and the test TLS key pair.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
unpacked=$target/aar-unpacked
generated=$target/generated-sources/aapt
rm -rf "$unpacked" "$generated" "$target/aapt-r"
mkdir -p "$unpacked" "$generated" "$target/aapt-r" "$target/classes" "$target/test-classes"

resources=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  # androidx.test (Robolectric's) belongs to the tests alone.
  case "$name" in androidx.test*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither aapt2's short id form nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="blackeyeLStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -m -J "$target/aapt-r" --extra-packages "$extra"

# The stand-in attribute takes back the name that androidx.core's code reads.
find "$target/aapt-r" -name R.java -exec sed -i 's/_blackeyeLStar\b/_android_lStar/g; s/\bblackeyeLStar\b/android_lStar/g' {} +

# R.java stays the app's R: every id it names must be the one aapt gave.
app_r=$target/aapt-r/net/velnetec/blackeye/R.java
ids() { awk '/class [a-z]+ /{for(i=1;i<=NF;i++) if($i=="class") type=$(i+1)} /static (final )?int [A-Za-z_0-9]+ ?=/{gsub(/[;=]/," "); for(i=1;i<=NF;i++) if($i=="int") print type"."$(i+1)"="$(i+2)}' "$1" | sort; }
mismatch=$(join <(ids src/main/java/net/velnetec/blackeye/R.java | sed 's/=/ /' | sort -k1,1) \
  <(ids "$app_r" | sed 's/=/ /' | sort -k1,1) | awk '$2!=$3')
if [ -n "$mismatch" ]; then echo "R.java ids differ from aapt's: $mismatch" >&2; exit 1; fi
rm "$app_r"
cp -r "$target/aapt-r/." "$generated/"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=net.velnetec.blackeye
EOF

# Test key pair for the stand-in hosts of stubs/hosts; the tests' JVM trusts it.
tls=$target/tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  names=$(grep -v '^#' stubs/hosts | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=blackeye-test \
    -ext "SAN=$names" -keystore "$tls/server.p12" -storetype PKCS12 -storepass blackeye -noprompt
  keytool -exportcert -alias server -keystore "$tls/server.p12" -storepass blackeye -file "$tls/server.cer"
  keytool -importcert -alias server -file "$tls/server.cer" -keystore "$tls/trust.p12" -storetype PKCS12 \
    -storepass blackeye -noprompt
fi

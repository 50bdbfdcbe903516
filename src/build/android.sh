#!/bin/sh
# Build step run by Maven (generate-sources), from the project root; $1 is the stub server's store password.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes in target/classes,
# makes R.java with aapt (target/r) and the resource apk Robolectric reads, and makes the stub server's
# self-signed certificate.
set -e
out=target
mkdir -p $out/classes $out/r $out/aar-x
res="" pkgs=""
for aar in $out/aars/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $out/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$pkg"
  case $(basename "$aar") in androidx.*) ;; *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "$pkgs" -J $out/r -F $out/resources.ap_
mkdir -p $out/classes/com/android/tools
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$out/resources.ap_
android_custom_package=com.sun.driveschoolapp
PROPS
hosts=$(awk '/^[^#]/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/hosts)
[ -f $out/stub-server.p12 ] || keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
  -storetype PKCS12 -keystore $out/stub-server.p12 -storepass "$1" -dname "CN=School service stand-in" \
  -ext "SAN=${hosts%,}" >/dev/null 2>&1

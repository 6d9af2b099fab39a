#!/usr/bin/env bash
# Run by the Maven build (generate-sources): turns the AAR libraries into classes (target/classes), R classes
# (target/generated-sources/r) and the resource apk that Robolectric reads (target/app.ap_), with Debian's aapt.
# $1 = the AARs, ':'-separated (dependency:build-classpath); $2 = framework-res.apk
set -euo pipefail
aars=$1 framework=$2
cd "$(dirname "$0")/.."
out=target unpacked=target/aar
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
if [ "$(cat $unpacked/.list 2>/dev/null)" != "$aars" ]; then
  rm -rf $unpacked
  mkdir -p $unpacked
  IFS=: read -ra files <<< "$aars"
  for f in "${files[@]}"; do
    d=$unpacked/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 does not read these aapt2-only forms
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
  done
  echo "$aars" > $unpacked/.list
fi
# every library R that a library class refers to (never androidx.cardview: its R is committed in src/main/java)
used=$(grep -rhoaE '[a-z][A-Za-z0-9_/]*/R\$[a-z]+' $out/classes --include='*.class' | sed 's|/R\$.*||' | sort -u)
res=() packages=()
for d in $unpacked/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ "$pkg" != androidx.cardview ] && grep -qx "${pkg//.//}" <<< "$used"; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J $out/generated-sources/r -F $out/app.ap_
echo "android_resource_apk=$PWD/$out/app.ap_" > $out/test-classes/com/android/tools/test_config.properties

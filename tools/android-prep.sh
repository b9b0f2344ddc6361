#!/usr/bin/env bash
# Bound to generate-sources by exec-maven-plugin (cwd = project basedir); args: APP_PACKAGE FRAMEWORK_RES_APK
# Input : target/aars/main/*.aar (compile+runtime scope) and target/aars/test/*.aar (all scopes),
#         copied there by maven-dependency-plugin:copy-dependencies in the initialize phase.
# Output: AAR classes in target/classes (main) and target/test-classes (test-only AARs),
#         target/resources.ap_ (aapt), R classes compiled into target/classes,
#         target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs : unzip, javac, aapt + framework-res.apk (Debian: apt-get install -y aapt android-framework-res)
set -euo pipefail
PKG="$1"; FRAMEWORK="$2"
T=target
mkdir -p $T/classes $T/test-classes $T/aar

# 1. explode each AAR into target/aar/<name>/ and put its classes.jar (+ libs/*.jar) onto the class path
explode() { # aar-file dest-classes-dir
  local f="$1" dest="$2" d="$T/aar/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
}
for f in $T/aars/main/*.aar; do explode "$f" $T/classes; done
for f in $T/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$f")" ] || explode "$f" $T/test-classes; done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
echo "android-prep: $(ls $T/aar | wc -l) AARs unpacked"

# 2. resources: app res + every AAR's res -> one resource APK (what Robolectric's binary mode loads),
#    plus R.java for the app and for every AAR whose code uses R (non-empty R.txt)
# aapt (v1) does not know the aapt2 shorthand <id name="x"/>: rewrite it to <item type="id" name="x"/>
find $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
# Debian's framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core names in a styleable
find $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d' {} +
RES_ARGS=(-S src/main/res); EXTRA=()
for d in $T/aar/*/; do
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package "$PKG" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
echo "android-prep: aapt ok ($(find $T/generated-sources/r -name R.java | wc -l) R.java)"

# 3. compile the libraries' R classes straight into target/classes (kotlinc then sees them on its class path);
#    the app keeps its own R.java with fixed ids (pinned in res/values/public.xml), so aapt's copy is dropped
rm -f "$T/generated-sources/r/${PKG//.//}/R.java"
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes @$T/r-sources.txt

# 4. tell Robolectric where the manifest and the compiled resources are (the keys AGP writes)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: done"

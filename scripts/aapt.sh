#!/usr/bin/env bash
# Android resources and AARs for the Maven build (run in generate-sources, after copy-dependencies):
# AAR classes into target/classes (test AARs into target/test-classes), R classes from aapt, a resource
# apk for the library and one for the tests (src/test/res overrides values of src/main/res), and
# test_config.properties that tells Robolectric where they are.
# Usage: aapt.sh <project basedir> <build dir>
set -euo pipefail
export LC_ALL=C
BASEDIR=$(cd "$1" && pwd)
mkdir -p "$2"
BUILD=$(cd "$2" && pwd)
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
GEN=$BUILD/generated-sources/aapt
OUT=$BUILD/aapt
TEST_RES=$BUILD/generated-test-resources/aapt
manifest_package() { grep -o 'package="[^"]*"' "$1" | head -n1 | cut -d'"' -f2; }
unzip_to() { mkdir -p "$2"; unzip -qo "$1" -d "$2"; rm -rf "$2/META-INF"; }

mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$BUILD/tmp"
for scope in main test; do
  classes=$BUILD/classes; [ "$scope" = test ] && classes=$BUILD/test-classes
  for aar in "$BUILD/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip_to "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip_to "$jar" "$classes"
    done
  done
done

APP_PACKAGE=$(manifest_package "$MANIFEST")
rm -rf "$GEN" "$OUT" "$TEST_RES"
mkdir -p "$GEN" "$OUT/test" "$TEST_RES/com/android/tools"
res_args=()
for dir in "$BUILD/aars/main"/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  # aapt v1 wants <item type="id">, no format= on android: attrs, and ids declared before use
  for f in "$dir"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$f"
  done
  if [ -s "$dir/R.txt" ]; then
    declared=$(cat "$dir"/res/values*/*.xml 2>/dev/null | grep -oE '<item [^>]*type="id"[^>]*>' \
               | grep -oE 'name="[^"]*"' | cut -d'"' -f2 | sort -u || true)
    mkdir -p "$dir/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      awk '$2 == "id" { print $3 }' "$dir/R.txt" | sort -u | comm -23 - <(printf '%s\n' "$declared") \
        | sed 's#.*#    <item type="id" name="&"/>#'
      echo '</resources>'; } > "$dir/res/values/aapt1_ids.xml"
  fi
done

aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -S "$BASEDIR/src/main/res" \
  "${res_args[@]}" -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -S "$BASEDIR/src/test/res" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" -J "$OUT/test" --output-text-symbols "$OUT/test" \
  -F "$OUT/test/resources.ap_"
cmp -s "$OUT/R.txt" "$OUT/test/R.txt" || { echo "aapt.sh: src/test/res moved resource ids" >&2; exit 1; }

# R classes of the AAR packages, with just the symbols of each AAR's R.txt
declare -A pkg_rtxt=()
for dir in "$BUILD/aars/main"/*/; do
  dir=${dir%/}
  [ -s "$dir/R.txt" ] || continue
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  pkg_rtxt[$pkg]="${pkg_rtxt[$pkg]:-} $dir/R.txt"
done
for pkg in "${!pkg_rtxt[@]}"; do
  mkdir -p "$GEN/${pkg//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" -v app="$OUT/R.txt" '
    FILENAME != app { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); decl = "public static int[] " $3 " = " v ";" }
      else decl = "public static int " $3 " = " $4 ";"
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "        " decl "\n"
    }
    END {
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= n; i++) { print "    public static final class " order[i] " {"; printf "%s", body[order[i]]; print "    }" }
      print "}"
    }' ${pkg_rtxt[$pkg]} "$OUT/R.txt" > "$GEN/${pkg//.//}/R.java"
done

cat > "$TEST_RES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/test/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

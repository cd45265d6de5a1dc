#!/usr/bin/env bash
# The non-Maven part of an Android build for Maven + Robolectric (run by exec-maven-plugin in generate-sources).
#
# In:  target/aars/<scope>/<groupId>.<artifactId>.aar  every AAR dependency (maven-dependency-plugin:copy-dependencies)
#      $1   the org.robolectric:android-all jar (path from maven-dependency-plugin:properties)
# Out: target/classes, target/test-classes   classes.jar + libs/*.jar of each AAR (test-scope AARs -> test-classes)
#      target/generated-sources/aapt        R.java for the app and for every AAR package (aapt --extra-packages)
#      target/resources.ap_                 compiled resources of app + AARs (resources.arsc, res/, binary manifest)
#      target/test-classes/com/android/tools/test_config.properties   tells Robolectric where resources.ap_ is
set -euo pipefail

ANDROID_ALL=${1:?usage: android-build.sh <android-all.jar>}
BASE=$(cd "$(dirname "$0")" && pwd)
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk   # Debian's API 29 framework resources
MANIFEST=$BASE/src/main/AndroidManifest.xml

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-build.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# Skip everything when no input changed since the last run (keeps R.java unchanged, so javac has nothing to do).
STAMP=$T/android-build.stamp
if [ -f "$STAMP" ] && [ -f "$T/resources.ap_" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] &&
   [ -z "$(find "$0" "$BASE/pom.xml" "$MANIFEST" "$BASE/src/main/res" "$BASE/stubs/res" "$T/aars" "$ANDROID_ALL" \
            -newer "$STAMP" -print -quit)" ]; then
  echo "android-build.sh: up to date"; exit 0
fi

# aapt1 prints harmless warnings by the thousand when two packages share id 0x01 (step 1); hide those.
quiet_aapt() {
  aapt "$@" 2>&1 | { grep -vE 'ResourceType W .*(entry count inconsistent|is beyond type entryCount|is larger than entry count)|Package not found for resource #01' || true; }
  return "${PIPESTATUS[0]}"
}

# 1. Framework symbols that are newer than API 29 (android:lStar, @android:color/system_neutral1_*, ...).
#    Debian's framework-res.apk is API 29, AndroidX/Material reference public symbols up to API 34. Build a small
#    "android" package (id 0x01, aapt -x) that declares every public android.R id of the android-all jar that API 29
#    lacks, with its real id, and pass it as a second -I. Values are dummies: only the ids end up in the app; at run
#    time Robolectric resolves them against its own SDK 35 framework.
COMPAT=$T/android-compat
if [ ! -f "$COMPAT/compat.apk" ] || [ "$ANDROID_ALL" -nt "$COMPAT/compat.apk" ] || [ "$0" -nt "$COMPAT/compat.apk" ]; then
  rm -rf "$COMPAT"; mkdir -p "$COMPAT/res/values"
  echo '<manifest package="android"/>' > "$COMPAT/AndroidManifest.xml"
  aapt dump resources "$FW" 2>/dev/null | awk '/spec resource 0x/ && /flags=0x4/ {print $3}' > "$COMPAT/api29-public.txt"
  javap -cp "$ANDROID_ALL" -constants $(for t in attr id style string dimen color array drawable integer bool; do printf 'android.R$%s ' "$t"; done) > "$COMPAT/android-R.txt"
  {
    echo '<resources>'
    awk '
      FNR == NR { have[$1] = 1; next }
      /^public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t); next }
      /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
        n = $5; v = $7; sub(/;/, "", v); id = sprintf("0x%08x", v)
        if (id in have) next
        if (t == "style") { gsub(/_/, ".", n); d = "<style name=\"" n "\" parent=\"\"/>" }
        else if (t == "attr") d = "<attr name=\"" n "\"/>"
        else if (t == "id") d = "<item type=\"id\" name=\"" n "\"/>"
        else if (t == "string") d = "<string name=\"" n "\"></string>"
        else if (t == "dimen") d = "<dimen name=\"" n "\">0dp</dimen>"
        else if (t == "color" || t == "drawable") d = "<" t " name=\"" n "\">#00000000</" t ">"
        else if (t == "integer") d = "<integer name=\"" n "\">0</integer>"
        else if (t == "bool") d = "<bool name=\"" n "\">false</bool>"
        else if (t == "array") d = "<array name=\"" n "\"/>"
        print "  " d; print "  <public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>"
      }' "$COMPAT/api29-public.txt" "$COMPAT/android-R.txt"
    echo '</resources>'
  } > "$COMPAT/res/values/public.xml"
  aapt package -f -x -M "$COMPAT/AndroidManifest.xml" -S "$COMPAT/res" -F "$COMPAT/compat.apk"
fi

# 2. AARs: classes onto the class path, res/ rewritten into what aapt1 understands, package names for R classes.
X=$T/aars-exploded RES=$T/aar-res
rm -rf "$X" "$RES"; mkdir -p "$X" "$RES" "$T/classes" "$T/test-classes"
for aar in "$T"/aars/*/*.aar; do
  [ -f "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")"); mkdir -p "$X/$scope"
  unzip -qo "$aar" -d "$X/$scope/$(basename "$aar" .aar)"
done
# aapt2-only <macro> (Material 1.9): substitute every @macro/name by its value
cat "$X"/*/*/res/values/*.xml 2>/dev/null \
  | sed -nE 's|.*<macro name="([^"]*)">([^<]*)</macro>.*|s#@macro/\1(["<])#\2\\1#g|p' > "$RES/macros.sed"
LIB_RES=() ; PACKAGES=()
for dir in "$X"/*/*/; do
  dir=${dir%/}; name=$(basename "$dir"); scope=$(basename "$(dirname "$dir")")
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$RES/$name"
    # values: drop <macro>, <id name=x/> -> <item type="id">, no format= on android: attrs, N% dimens as <item>
    find "$RES/$name" -path '*/values*' -name '*.xml' -exec sed -i -E -f "$RES/macros.sed" \
      -e '/<macro name=/d' \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    # layouts etc.: aapt1 wants @+id/ for ids that are defined later in the same file
    find "$RES/$name" -name '*.xml' ! -path '*/values*' -exec sed -i -E -f "$RES/macros.sed" -e 's#"@id/#"@+id/#g' {} +
    LIB_RES+=(-S "$RES/$name")
  fi
done

# 3. aapt: one resource table for app + libraries, R.java for the app and every library package.
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
# the IM kit stand-in's resources (stubs/res) are merged like a library's, with R classes for its packages
LIB_RES=(-S "$BASE/stubs/res" "${LIB_RES[@]}"); PACKAGES+=(io.rong.imkit)
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
quiet_aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$BASE/src/main/res" "${LIB_RES[@]}" \
  -I "$FW" -I "$COMPAT/compat.apk" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$T/resources.ap_"

# 4. Robolectric's build-system API: where the compiled resources and the manifest are.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$MANIFEST" | head -1)
EOF
touch "$STAMP"
echo "android-build.sh: $(( ${#LIB_RES[@]} / 2 )) AAR res dirs, ${#PACKAGES[@]} R packages -> target/resources.ap_"
